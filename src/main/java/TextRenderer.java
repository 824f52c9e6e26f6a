/*
 * Draws entries of a fixed message table, or any string, with bitmap fonts, one glyph at a time.
 * drawText lower-cases the text, picks the font metrics, saves the current clip and shifts y for
 * vertical alignment. It then splits the text on '~' and passes each line to drawChars with a
 * horizontal offset. drawChars finds each character in charset and draws the whole font image
 * clipped to that glyph's cell. Text, font and clip bounds sit in static fields set by drawText,
 * and loadFonts must run before any drawing.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final public class TextRenderer {

  /**
   * Entries are looked up by position through getMessage and drawMessage, so every entry must keep
   * its index. A '~' inside a string starts a new line when the string is drawn.
   */
  private static final String[] messages = {
    // 0
    "english", 
    // 1
    "give us the money!",
    // 2
    "come on! there is a~vampire following us.", 
    // 3
    "we're out, but~we'll kill them first", 
    // 4
    "help me!",
    // 5
    "monday", "tuesday", "wednesday", "thursday", "friday", "saturday", "sunday",
    // 12
    "4: move left~6: move right~8: duck / go~downstairs~2: jump / go~upstairs~" +
    "5: attack / shoot~7/9: slide~1/3: side jump~0: change character",
    // 13
    "7 days~of~terror", 
    // 14
    "programmers:~~pedro garcia~[-nova-]~~luis martin" +
    "~[-orbit-]~~carlos ruiz~[-pixel-]~~~~graphic artist:~" +
    "~pablo ortiz~[-brush-]~~~~music:~~mario vega~~~~programmers" +
    " manager:~~diego soto~[-lead-]~~~~creative director:~~raul medina~" +
    "[-muse-]~~~~project manager:~~sergio luna~[-plan-]~~~~information and~" +
    "support:~~support@terrorgame.example",
    // 15
    "www.terrorgame.example",
    // 16
    "7 days of terror~~copyright(c) 2005~terror games",

    // 17
    "continue", "start", "sound", "help", "credits", "exit", "continue", "leave", "sound on", "sound off",
    // 27
    "", "",

    // 29
    "you use the stakes!", 
    // 30
    "it's the only way~to get rid of them.", 
    // 31
    "we'll~need weapons.", 
    // 32
    "we will get them~at the cop station.", 
    // 33
    "later...", 
    // 34
    "Well done",
    // 35
    "you have been killed!",

    // 36
    "in the morning,~the first~zombies appeared.~At midday," +
    "~thugs and crooks~take on the ~street and then~you decided to~" +
    "go out and protect~people.",
    // 37
    "after escaping from~vampires during the~night, you decide to~" +
    "look for a safe~place.~at the street,~zombies ambush you.",
    // 38
    "at dawn, you enter~the cop station.~the vampire has turned~" +
    "all the cops into~zombies.",
    // 39
    "after the night~you go to look for~the rest of the~vampires. " +
    "when you~have killed them~all you will have~saved the city.",
    // 40  
    "next day the~vampire's leader~sends you his hordes~to attack" +
    " the prison~and whack you all.", 
    // 41  
    "after some rest,~you go down to~the subway to slay~the " +
    "vampires that~hide in there.",
    // 42
    "on sunday,~you find the leader~at the sewer. to~defeat, the" +
    " enemy~you must kill.",

    // 43
    "", "",
    // 45
    "i can't believe it!~he has got up!", 
    // 46
    "it's a vampire!~you can't kill him!", 
    // 47
    "a vampire?", 
    // 48
    "let's get out~from here!",

    // 49
    "I\u2019ve never ran away.~I won\u2019t let you",
    // 50
    "take anything~from this house.",
    // 51
    "so, you were the one",
    // 52
    "chasing them.",
    // 53
    "you should be~dead.",
    // 54
    "it's late~human.",
    // 55
    "you're~infected,", 
    // 56
    "give up and be one", 
    // 57
    "of our offspring.", 
    // 58
    "don't dream about it,", 
    // 59
    "maybe you are~still alive,",
    // 60
    "i'll find~the way.", 
    // 61
    "the master will~be awaiting you.", 
    // 62 
    "the call will be~in 7 days.", 
    // 63 
    "see you then... brother.",
    // 64
    "you have finished~the day.~~congratulations",
    // 65
    "the forces of evil~have prevailed~this time.~~will you let~this happen?",

    // 66
    "the vampire~is at the cop station!", 
    // 67
    "the cops~can't handle him.", 
    // 68
    "we must~help them!", 
    // 69
    "if they can't~defeat him...", 
    // 70
    "...neither~can we.", 
    // 71
    "yes, we can.~we have stakes.", 
    // 72
    "be careful...", 
    // 73
    "...they are all~zombies now.",

    // 74
    "how can we~heal them?", 
    // 75
    "when the~vampire is dead...",
    // 76
    "...zombies~will disappear.", 
    // 77
    "he controls them.", 
    // 78
    "we've done it!",

    // 79
    "there're still zombies~on the street!", 
    // 80 
    "there must be more~than one vampire.", 
    // 81
    "we'll rest here...", 
    // 82
    "we'll look for him~tomorrow.",

    // 83
    "the vampires~have got a leader", 
    // 84
    "but~where is he?", 
    // 85
    "we~must find out...", 
    // 86
    "... we are all~infected.", 
    // 87
    "on sunday~we will be zombies.",

    // 88
    "at last! another~survivor!", 
    // 89
    "stop! you~must come to...", 
    // 90
    "... the quarantine~prison.", 
    // 91
    "but we are~saving the city!", 
    // 92
    "if you try to resist~i will kill you!",

    // 93
    "they have sent~all their forces!",
    // 94
    "i\u2019m not impressed, more~of them will be killed!", 
    // 95
    "the zombies~are withdrawing!", 
    // 96
    "we have won!",
    // 97
    "were there more~vampires?", 
    // 98
    "yes, they are~trapped...", 
    // 99
    "... in the subways.",

    // 100
    "and, if we~lose?", 
    // 101
    "tomorrow we will all~be vampires.", 
    // 102
    "where's~the leader?", 
    // 103
    "he has run away~through the sewer!",

    // 104
    "that's where~they hide.", 
    // 105
    "we'll sneak in tomorrow.~it shall be...", 
    // 106
    "...the end of~the epidemy.",

    // 107
    "it's our~last chance", 
    // 108
    "if we don't~succeed today...", 
    // 109
    "... we will all be~vampires.", 
    // 110
    "we'll kill~the master.", 
    // 111
    "you can be sure,~bro.",

    // 112
    "the zombies~are dying!", 
    // 113
    "we are healed!", 
    // 114
    "the city is safe",
    // 115
    "by now...",

    // 116-123
    "5: punch enemy",
    "take the stick~for a better defence",
    "8: avoid~the bat",
    "5 several times~to get free",
    "0: change~character",
    "use the stake~to kill the zombies",
    "5 upon the zombie~to use the stake",
    "2 to climb",

    // 124
    "1, 2 or 3 to jump", 
    // 125
    "2 near the stairs~to hold on",

    // 126-128
    "7,9,8,2 to avoid~the bats",
    "0: change character",
    "2 to go up~using the elevator",

    // 129-131
    "congratulations!.~~the world~has been saved.", 
    "the end", 
    "~~type~~syadneves~~~at:~~www.terrorgame.example~~to discover some tricks~about the game",

    // 132
    "thanks to~~our girlfriends~and families for~~their patience~and trust"
  };

  /**
   * A character's position here is its glyph index in the font sheet: glyph n sits at column n %
   * glyphsPerRow and row n / glyphsPerRow. Only the first glyphCount entries are searched, 36 for
   * the big font and all 81 for the small one. Where a character appears twice, the first match
   * wins.
   */
  private static final char[] charset = {
    'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'i', 'j', 'k', 'l', 'm', 'n', 'ñ', 'o', 'p', 'q', 'r', 's', 't', 'u', 'v', 'w', 'x', 'y', 'z', 
    '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'á', 'é', 'í', 'ó', 'ú', 'à', 'è', 'ì', 'ò', 'ù', 'â', 'ê', 'î', 'ô', 'û',
    '.', ',', ';', ':', '_', '-', '(', ')', '{', '}', '[', ']', '<', '>', '+','-', '/', '*', '=', '!', '¡', '¿', '?', '$', '%', '&', '#', '@', '\"'
  };

  /**
   * An index outside the table throws ArrayIndexOutOfBoundsException.
   */
  public static final String getMessage(int i) {
    return messages[i];
  }

  private static Image currentFont;
  private static Image bigFont;
  private static Image smallFont;
  private static int glyphCount;
  private static int glyphsPerRow;
  private static int glyphWidth;
  private static int glyphHeight;

  /**
   * drawText uses these images directly, so this must have run before the first draw call.
   */
  public static final void loadFonts() throws Exception {
    bigFont = Image.createImage("/FontBig.png");
    smallFont = Image.createImage("/FontSmall.png");
  }

  public static final void drawMessage(Graphics g, int x, int y, int hAlign, 
      int vAlign, int fontIndex, int textIndex) {
    drawText(g, x, y, hAlign, vAlign, fontIndex, getMessage(textIndex));
  }

  /**
   * drawText sets these, and drawChars reads them through the offsets it receives.
   */
  private static int textLength;
  private static char[] textChars;

  public static final void drawText(Graphics g, int x, int y, int hAlign, 
      int vAlign, int fontIndex, String s) {
    int offsetX;
    int i;
    // Null or empty input draws nothing and leaves the caller's clip as it was.
    if (s == null || s.length() == 0)
      return;
    
    // Lower-casing lets upper-case input match charset, which holds only lower-case letters.
    s = s.toLowerCase();
    textChars = s.toCharArray();
    textLength = textChars.length;

    // Font 0 is a sheet 9 glyphs wide with 14x14 cells. Any other index selects the sheet 41
    // glyphs wide with 5x8 cells.
    if (fontIndex == 0) {
      currentFont = bigFont;
      glyphCount = 36;
      glyphsPerRow = 9;
      glyphWidth = 14;
      glyphHeight = 14;
    } else {
      currentFont = smallFont;
      glyphCount = 81;
      glyphsPerRow = 41;
      glyphWidth = 5;
      glyphHeight = 8;
    }

    // The caller's clip is kept as four edges, right and bottom exclusive, because drawChars
    // narrows the clip for each glyph and must stay inside this area.
    clipLeft = g.getClipX();
    clipTop = g.getClipY();
    clipRight = clipLeft + g.getClipWidth();
    clipBottom = clipTop + g.getClipHeight();

    // vAlign 4 centres the block on y, 3 puts its bottom on y, and any other value keeps y as the
    // top. One line is counted per '~' plus one for the final character, so "ab~cd" gives 2 lines.
    // With the small font and vAlign 4, y then moves up 2*8/2 = 8.
    if (vAlign == 4 || vAlign == 3) {
      int lineCount = 0;

      // Count number of lines
      for (i = 0; i < textLength; i++) {
        if (textChars[i] == '~')
          lineCount++;
        else if (i == textLength - 1)
          lineCount++;
      }

      if (vAlign == 4)
        y -= lineCount * glyphHeight / 2;
      else if (vAlign == 3)
        y -= lineCount * glyphHeight;
    }

    int charOffset = 0;
    int charsThisLine = 0;
    boolean lastLine = false;
    // Stops once the next line would start below the clip, so lines past the bottom edge are never
    // scanned.
    while (y <= clipBottom) {
      charsThisLine = 0;
      // Counts characters up to the next '~' or the end of the text. A '~' at the start of a line
      // gives a zero-length line that only advances y.
      while (textChars[charOffset + charsThisLine] != '~') {
        charsThisLine++;
        if (charOffset + charsThisLine >= textLength) {
          lastLine = true;
          break;
        }
      }

      if (charsThisLine > 0) {
        offsetX = x;

        // hAlign 4 centres the line and 1 right-aligns it, counting a 1-pixel gap after each
        // glyph. Ten small-font characters span 10*6 = 60 pixels, so centring shifts the line left
        // by 30.
        if (hAlign == 4)
          offsetX -= charsThisLine * (glyphWidth + 1) / 2;
        else if (hAlign == 1)
          offsetX -= charsThisLine * (glyphWidth + 1);

        drawChars(g, offsetX, y, charOffset, charsThisLine);        
      }
      
      // The +1 steps over the '~' that ended the line.
      charOffset += charsThisLine + 1;
      y += glyphHeight;
      
      if (lastLine)
        break;
    }
    
    // The clip is set to the full display size, not back to the clip the caller had.
    g.setClip(0, 0, DisplayConfig.width, DisplayConfig.height);
  }

  private static int clipLeft;
  private static int clipTop;
  private static int clipRight;
  private static int clipBottom;

  private static void drawChars(Graphics g, int x, int y, int firstChar, int charsThisLine) {
    // A line lying wholly above or below the clip is skipped without any lookups.
    if (y >= clipBottom || y + glyphHeight <= clipTop)
      return;

    int charOffset;
    int charIndex;
    int offsetX;
    char currentChar;
    for (charOffset = firstChar; charOffset < firstChar + charsThisLine; charOffset++) {
      // Once a glyph would start at or past the right edge, nothing more on this line can show.
      if (x >= clipRight)
        return;

      currentChar = textChars[charOffset];

      // Spaces and glyphs wholly left of the clip only advance x by one cell width plus the
      // 1-pixel gap.
      if (x + glyphWidth <= clipLeft || currentChar == ' ') {
        x += glyphWidth + 1;
        continue;
      }

      charIndex = 0;
      // A linear search over the first glyphCount entries of charset. A character not found there
      // falls through to the check after the loop and is drawn as blank space.
      do {
        if (currentChar == charset[charIndex]) {
          // For example, small-font glyph 45 sits at column 45 % 41 = 4 and row 1, so its cell
          // starts at (20, 8) in the sheet.
          offsetX = charIndex % glyphsPerRow * glyphWidth;
          int startY = charIndex / glyphsPerRow * glyphHeight;

          int clipX = x;
          int clipW = glyphWidth;
          int clipY = y;
          int clipH = glyphHeight;

          // Intersects the glyph's cell with the saved clip on each side, so a partly visible
          // glyph is cut at the clip edge.
          if (clipX < clipLeft) {
            clipW -= clipLeft - clipX;
            clipX = clipLeft;
          }

          if (clipX + clipW > clipRight)
            clipW -= clipX + clipW - clipRight;

          if (clipY < clipTop) {
            clipH -= clipTop - clipY;
            clipY = clipTop;
          }

          if (clipY + clipH > clipBottom)
            clipH -= clipY + clipH - clipBottom;

          g.setClip(clipX, clipY, clipW, clipH);
          // The whole sheet is drawn, offset by the cell position, under a clip one cell in size,
          // so only that glyph shows.
          g.drawImage(currentFont, x - offsetX, y - startY, Graphics.TOP | Graphics.LEFT);
          x += glyphWidth + 1;
          break;
        }

        charIndex++;
      } while (charIndex < glyphCount);
      if (charIndex == glyphCount)
        x += glyphWidth + 1;
    }
  }
}
