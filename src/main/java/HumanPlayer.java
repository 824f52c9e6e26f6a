/*
 * Runs one on-screen character: a set of sprite and animation sheets loaded once and shared by
 * every instance, an integer state machine advanced one tick per update() call, and a paint step
 * that draws a weapon sprite over the body. Action methods such as startRun, jump, climb, shoot,
 * takeHit and enterElevator switch the state and reset the animation counters. update() then moves
 * the character, tests ground, ladders and solid tiles through the arena tile map and the
 * inherited Creature helpers, and advances frameIndex. The constructor must run before any update
 * or paint, because it fills the static sheets those methods index by kind, animIndex and
 * weaponType.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Each instance reads the shared sheets through kind, which must be 0 to 2 to index partSprites,
 * and weaponType, which indexes weaponSprites at 0 to 6 or is 8 for no weapon. Every transition
 * method clears animated, so the frame step at the end of update() does not move a freshly started
 * animation on its first tick.
 */
final public class HumanPlayer extends Creature
{
   /**
    * Cumulative 16.16 fixed-point fractions of the jump height, rising from 0 to 0x10000 (1.0).
    * update() multiplies velocity by the difference of two neighbouring entries and shifts right
    * by 16. With velocity 15, timer 1 to 5 give rises of 4, 4, 3, 2 and 0 pixels, so a jump lifts
    * the character 13 pixels in total.
    */
   private static final int easeUpTable[] =
   { 0x0000, 0x4F1B, 0x9679, 0xCF1B, 0xF378, 0x10000 };
   /**
    * The same fractions in reverse order, so neighbouring differences are negative and y -= dy
    * moves the character down. The arithmetic shift rounds toward minus infinity: with velocity
    * 15, timer 1 to 5 give dy of -1, -3, -4, -5 and -5, and from timer 6 on the doubled last step
    * gives -10 per tick.
    */
   private static final int easeDownTable[] =
   { 0x10000, 0xF378, 0xCF1B, 0x9679, 0x4F1B, 0x0000 };
   /**
    * Shared by all instances and set only after every sheet has loaded, so if any loader throws,
    * the next constructor call loads the whole set again.
    */
   private static boolean initialized = false;
   /**
    * Body sheet drawn under every kind; the height of its first animated frame also sets size in
    * the constructor.
    */
   private static SpriteSheet baseSprite;
   /**
    * Indexed by kind; the constructor fills three entries, one per character resource.
    */
   private static SpriteSheet[] partSprites;
   /**
    * Indexed by weaponType 0 to 6; paint() uses entry 2 for state 8 whatever the weapon.
    */
   private static SpriteSheet[] weaponSprites;
   /**
    * Animation tables paired with partSprites, indexed by kind the same way.
    */
   private static AnimationSheet[] partAnimations;
   private static AnimationSheet baseAnimation;
   /**
    * Animation tables paired with weaponSprites; paint() reads row weaponAnim and column
    * weaponFrame.
    */
   private static AnimationSheet[] weaponAnimations;
   /**
    * Set on construction and on spawn, cleared once the death animation reaches its last frame;
    * update() then counts timer down before clearing active.
    */
   public boolean visible;
   /**
    * Selects the weapon sheet and the reaction shoot() picks; 8 means no weapon, which paint()
    * skips and shoot() answers with state 12.
    */
   public int weaponType;
   /**
    * Turns contact with a zombie in state 8 or an enemy in state 17 into the attack state 8 inside
    * shoot().
    */
   public boolean armed;
   /**
    * Row of the weapon animation table to draw; 1 during attacks, 0 otherwise.
    */
   private int weaponAnim;
   /**
    * Column in that row; it advances only in states 6 and 8 and is reset by every transition that
    * starts a new body animation.
    */
   private int weaponFrame;
   /**
    * Cleared for the ladder, the elevator and death, so paint() draws the body alone there.
    */
   private boolean showWeapon;
   /**
    * Ticks before the next shot; set from the weapon's delay and decreased once at the start of
    * each update().
    */
   private int cooldown;
   /**
    * Counts down each update(); paint() skips every tick where it is odd, which makes the
    * character blink while it runs.
    */
   public int flashTimer;
   /**
    * Set by queueCharacter and cleared by update() once flashTimer reaches 0, at which point kind
    * takes pendingCharacter.
    */
   public boolean pendingSwitch;
   private int pendingCharacter;

   /**
    * Returns the body sheet shared by every instance, not a per-instance copy.
    */
   public SpriteSheet getBaseSprite()
   {
      return baseSprite;
   }

   /**
    * Loads the static sheets on first use, then resets this instance to an inactive idle pose at
    * the origin. Each .spt resource is opened twice, once by a SpriteSheet and once by an
    * AnimationSheet reading the same file from its start, and any failure leaves this constructor
    * as a plain Exception.
    */
   public HumanPlayer(Arena arena, int x, int y) throws Exception
   {
      ////////////////////////// LOAD THE GRAPHICS

      if (!initialized)
      {
         // Sprite loaders read one length byte and skip that many bytes plus one, then a frame
         // count and four unsigned bytes per frame, so every source position and frame size is
         // limited to 0..255.
         baseSprite = new SpriteSheet() {

            {
               try
               {
                  // The instance initializer of this anonymous subclass fills the inherited
                  // fields; the checked exception it throws passes out through the enclosing
                  // constructor, which declares throws Exception.
                  SpriteReader inStream = new SpriteReader("/cHumanB.spt");

                  inStream.skipBytes(inStream.readUnsignedByte() + 1);
                  // A count of 0 gives empty frame tables, and only then would later index lookups
                  // into this sheet fail.
                  int numFrames = inStream.readUnsignedByte();

                  srcX = new int[numFrames];
                  srcY = new int[numFrames];
                  frameWidth = new int[numFrames];
                  frameHeight = new int[numFrames];
                  for (int f = 0; f < numFrames; f++)
                  {
                     srcX[f] = inStream.readUnsignedByte();
                     srcY[f] = inStream.readUnsignedByte();
                     frameWidth[f] = inStream.readUnsignedByte();
                     frameHeight[f] = inStream.readUnsignedByte();
                  }
                  // The image bytes that follow the frame table go into a fixed 4096-byte buffer,
                  // and only the count readInto returns is handed to Image.createImage.
                  byte[] imageBuff = new byte[4096];
                  int imageSize = inStream.readInto(imageBuff);

                  image = Image.createImage(imageBuff, 0, imageSize);
                  // Whole-sheet size; paint() uses height / 2 to reach the mirrored weapon frames.
                  width = image.getWidth();
                  height = image.getHeight();
                  // The stream is closed only on the success path.
                  inStream.closeStream();
               }
               catch (Exception ex)
               {
                  // Any failure in the block, including a bad image, is replaced by this message
                  // and the original exception is dropped.
                  throw new Exception("~error loading~graphics library");
               }
            }
         };

         partSprites = new SpriteSheet[3];
         partAnimations = new AnimationSheet[3];

         // Animation loaders build a three-level table [animation][part][frame] of frame ids and
         // signed x/y offsets. In this class the part and weapon tables are only read at
         // [0][index], so the second level is where the individual animations sit.
         baseAnimation = new AnimationSheet() {

            {
               try
               {
                  SpriteReader inStream = new SpriteReader("/cHumanB.spt");

                  // Two header bytes are skipped before the two counts.
                  inStream.skipBytes(2);
                  int numAnimations = inStream.readUnsignedByte();
                  int numParts = inStream.readUnsignedByte();

                  frameIds = new int[numAnimations][][];
                  offsetX = new int[numAnimations][][];
                  offsetY = new int[numAnimations][][];
                  for (int a = 0; a < numAnimations; a++)
                  {
                     frameIds[a] = new int[numParts][];
                     offsetX[a] = new int[numParts][];
                     offsetY[a] = new int[numParts][];
                     for (int p = 0; p < numParts; p++)
                     {
                        // Each list carries its own frame count, so lists in one table may differ
                        // in length.
                        int numFrames = inStream.readUnsignedByte();

                        frameIds[a][p] = new int[numFrames];
                        offsetX[a][p] = new int[numFrames];
                        offsetY[a][p] = new int[numFrames];
                        for (int f = 0; f < numFrames; f++)
                        {
                           frameIds[a][p][f] = inStream.readUnsignedByte();
                           int x = inStream.readUnsignedByte();
                           int y = inStream.readUnsignedByte();

                           // Offsets are stored as one unsigned byte and mapped to -128..127: a
                           // stored 5 stays 5, a stored 250 becomes -6.
                           offsetX[a][p][f] = (x < 128) ? x : x - 256;
                           offsetY[a][p][f] = (y < 128) ? y : y - 256;
                        }
                     }
                  }
                  inStream.closeStream();
               }
               catch (Exception e)
               {
                  throw new Exception("~Error loading~animation library");
               }
            }
         };

         // Seven weapon entries, matching weaponType values 0 to 6.
         weaponSprites = new SpriteSheet[7];
         weaponAnimations = new AnimationSheet[7];

         // Part sheet for kind 0, read in the same layout as the body sheet.
         partSprites[0] = new SpriteSheet() {

            {
               try
               {
                  SpriteReader inStream = new SpriteReader("/cHumanT0.spt");

                  inStream.skipBytes(inStream.readUnsignedByte() + 1);
                  int numFrames = inStream.readUnsignedByte();

                  srcX = new int[numFrames];
                  srcY = new int[numFrames];
                  frameWidth = new int[numFrames];
                  frameHeight = new int[numFrames];
                  for (int f = 0; f < numFrames; f++)
                  {
                     srcX[f] = inStream.readUnsignedByte();
                     srcY[f] = inStream.readUnsignedByte();
                     frameWidth[f] = inStream.readUnsignedByte();
                     frameHeight[f] = inStream.readUnsignedByte();
                  }
                  byte[] imageBuff = new byte[4096];
                  int imageSize = inStream.readInto(imageBuff);

                  image = Image.createImage(imageBuff, 0, imageSize);
                  width = image.getWidth();
                  height = image.getHeight();
                  inStream.closeStream();
               }
               catch (Exception ex)
               {
                  throw new Exception("~error loading~graphics library");
               }
            }
         };

         // Animation table for kind 0, read again from the same resource.
         partAnimations[0] = new AnimationSheet() {

            {
               try
               {
                  SpriteReader inStream = new SpriteReader("/cHumanT0.spt");

                  inStream.skipBytes(2);
                  int numAnimations = inStream.readUnsignedByte();
                  int numParts = inStream.readUnsignedByte();

                  frameIds = new int[numAnimations][][];
                  offsetX = new int[numAnimations][][];
                  offsetY = new int[numAnimations][][];
                  for (int a = 0; a < numAnimations; a++)
                  {
                     frameIds[a] = new int[numParts][];
                     offsetX[a] = new int[numParts][];
                     offsetY[a] = new int[numParts][];
                     for (int p = 0; p < numParts; p++)
                     {
                        int numFrames = inStream.readUnsignedByte();

                        frameIds[a][p] = new int[numFrames];
                        offsetX[a][p] = new int[numFrames];
                        offsetY[a][p] = new int[numFrames];
                        for (int f = 0; f < numFrames; f++)
                        {
                           frameIds[a][p][f] = inStream.readUnsignedByte();
                           int x = inStream.readUnsignedByte();
                           int y = inStream.readUnsignedByte();

                           offsetX[a][p][f] = (x < 128) ? x : x - 256;
                           offsetY[a][p][f] = (y < 128) ? y : y - 256;
                        }
                     }
                  }
                  inStream.closeStream();
               }
               catch (Exception e)
               {
                  throw new Exception("~Error loading~animation library");
               }
            }
         };


         // Part sheet for kind 1.
         partSprites[1] = new SpriteSheet() {

            {
               try
               {
                  SpriteReader inStream = new SpriteReader("/cHumanT1.spt");

                  inStream.skipBytes(inStream.readUnsignedByte() + 1);
                  int numFrames = inStream.readUnsignedByte();

                  srcX = new int[numFrames];
                  srcY = new int[numFrames];
                  frameWidth = new int[numFrames];
                  frameHeight = new int[numFrames];
                  for (int f = 0; f < numFrames; f++)
                  {
                     srcX[f] = inStream.readUnsignedByte();
                     srcY[f] = inStream.readUnsignedByte();
                     frameWidth[f] = inStream.readUnsignedByte();
                     frameHeight[f] = inStream.readUnsignedByte();
                  }
                  byte[] imageBuff = new byte[4096];
                  int imageSize = inStream.readInto(imageBuff);

                  image = Image.createImage(imageBuff, 0, imageSize);
                  width = image.getWidth();
                  height = image.getHeight();
                  inStream.closeStream();
               }
               catch (Exception ex)
               {
                  throw new Exception("~error loading~graphics library");
               }
            }
         };

         // Animation table for kind 1.
         partAnimations[1] = new AnimationSheet() {

            {
               try
               {
                  SpriteReader inStream = new SpriteReader("/cHumanT1.spt");

                  inStream.skipBytes(2);
                  int numAnimations = inStream.readUnsignedByte();
                  int numParts = inStream.readUnsignedByte();

                  frameIds = new int[numAnimations][][];
                  offsetX = new int[numAnimations][][];
                  offsetY = new int[numAnimations][][];
                  for (int a = 0; a < numAnimations; a++)
                  {
                     frameIds[a] = new int[numParts][];
                     offsetX[a] = new int[numParts][];
                     offsetY[a] = new int[numParts][];
                     for (int p = 0; p < numParts; p++)
                     {
                        int numFrames = inStream.readUnsignedByte();

                        frameIds[a][p] = new int[numFrames];
                        offsetX[a][p] = new int[numFrames];
                        offsetY[a][p] = new int[numFrames];
                        for (int f = 0; f < numFrames; f++)
                        {
                           frameIds[a][p][f] = inStream.readUnsignedByte();
                           int x = inStream.readUnsignedByte();
                           int y = inStream.readUnsignedByte();

                           offsetX[a][p][f] = (x < 128) ? x : x - 256;
                           offsetY[a][p][f] = (y < 128) ? y : y - 256;
                        }
                     }
                  }
                  inStream.closeStream();
               }
               catch (Exception e)
               {
                  throw new Exception("~Error loading~animation library");
               }
            }
         };

         // Part sheet for kind 2; kinds above 2 have no entry.
         partSprites[2] = new SpriteSheet() {

            {
               try
               {
                  SpriteReader inStream = new SpriteReader("/cHumanT2.spt");

                  inStream.skipBytes(inStream.readUnsignedByte() + 1);
                  int numFrames = inStream.readUnsignedByte();

                  srcX = new int[numFrames];
                  srcY = new int[numFrames];
                  frameWidth = new int[numFrames];
                  frameHeight = new int[numFrames];
                  for (int f = 0; f < numFrames; f++)
                  {
                     srcX[f] = inStream.readUnsignedByte();
                     srcY[f] = inStream.readUnsignedByte();
                     frameWidth[f] = inStream.readUnsignedByte();
                     frameHeight[f] = inStream.readUnsignedByte();
                  }
                  byte[] imageBuff = new byte[4096];
                  int imageSize = inStream.readInto(imageBuff);

                  image = Image.createImage(imageBuff, 0, imageSize);
                  width = image.getWidth();
                  height = image.getHeight();
                  inStream.closeStream();
               }
               catch (Exception ex)
               {
                  throw new Exception("~error loading~graphics library");
               }
            }
         };

         // Animation table for kind 2.
         partAnimations[2] = new AnimationSheet() {

            {
               try
               {
                  SpriteReader inStream = new SpriteReader("/cHumanT2.spt");

                  inStream.skipBytes(2);
                  int numAnimations = inStream.readUnsignedByte();
                  int numParts = inStream.readUnsignedByte();

                  frameIds = new int[numAnimations][][];
                  offsetX = new int[numAnimations][][];
                  offsetY = new int[numAnimations][][];
                  for (int a = 0; a < numAnimations; a++)
                  {
                     frameIds[a] = new int[numParts][];
                     offsetX[a] = new int[numParts][];
                     offsetY[a] = new int[numParts][];
                     for (int p = 0; p < numParts; p++)
                     {
                        int numFrames = inStream.readUnsignedByte();

                        frameIds[a][p] = new int[numFrames];
                        offsetX[a][p] = new int[numFrames];
                        offsetY[a][p] = new int[numFrames];
                        for (int f = 0; f < numFrames; f++)
                        {
                           frameIds[a][p][f] = inStream.readUnsignedByte();
                           int x = inStream.readUnsignedByte();
                           int y = inStream.readUnsignedByte();

                           offsetX[a][p][f] = (x < 128) ? x : x - 256;
                           offsetY[a][p][f] = (y < 128) ? y : y - 256;
                        }
                     }
                  }
                  inStream.closeStream();
               }
               catch (Exception e)
               {
                  throw new Exception("~Error loading~animation library");
               }
            }
         };

         // Weapon entry 0; shoot() answers weapon types 0 and 1 with state 6 instead of firing.
         weaponSprites[0] = new SpriteSheet() {

            {
               try
               {
                  SpriteReader inStream = new SpriteReader("/wStick.spt");

                  inStream.skipBytes(inStream.readUnsignedByte() + 1);
                  int numFrames = inStream.readUnsignedByte();

                  srcX = new int[numFrames];
                  srcY = new int[numFrames];
                  frameWidth = new int[numFrames];
                  frameHeight = new int[numFrames];
                  for (int f = 0; f < numFrames; f++)
                  {
                     srcX[f] = inStream.readUnsignedByte();
                     srcY[f] = inStream.readUnsignedByte();
                     frameWidth[f] = inStream.readUnsignedByte();
                     frameHeight[f] = inStream.readUnsignedByte();
                  }
                  byte[] imageBuff = new byte[4096];
                  int imageSize = inStream.readInto(imageBuff);

                  image = Image.createImage(imageBuff, 0, imageSize);
                  width = image.getWidth();
                  height = image.getHeight();
                  inStream.closeStream();
               }
               catch (Exception ex)
               {
                  throw new Exception("~error loading~graphics library");
               }
            }
         };

         // Animation table for weapon entry 0.
         weaponAnimations[0] = new AnimationSheet() {

            {
               try
               {
                  SpriteReader inStream = new SpriteReader("/wStick.spt");

                  inStream.skipBytes(2);
                  int numAnimations = inStream.readUnsignedByte();
                  int numParts = inStream.readUnsignedByte();

                  frameIds = new int[numAnimations][][];
                  offsetX = new int[numAnimations][][];
                  offsetY = new int[numAnimations][][];
                  for (int a = 0; a < numAnimations; a++)
                  {
                     frameIds[a] = new int[numParts][];
                     offsetX[a] = new int[numParts][];
                     offsetY[a] = new int[numParts][];
                     for (int p = 0; p < numParts; p++)
                     {
                        int numFrames = inStream.readUnsignedByte();

                        frameIds[a][p] = new int[numFrames];
                        offsetX[a][p] = new int[numFrames];
                        offsetY[a][p] = new int[numFrames];
                        for (int f = 0; f < numFrames; f++)
                        {
                           frameIds[a][p][f] = inStream.readUnsignedByte();
                           int x = inStream.readUnsignedByte();
                           int y = inStream.readUnsignedByte();

                           offsetX[a][p][f] = (x < 128) ? x : x - 256;
                           offsetY[a][p][f] = (y < 128) ? y : y - 256;
                        }
                     }
                  }
                  inStream.closeStream();
               }
               catch (Exception e)
               {
                  throw new Exception("~Error loading~animation library");
               }
            }
         };

         // Weapon entry 1.
         weaponSprites[1] = new SpriteSheet() {

            {
               try
               {
                  SpriteReader inStream = new SpriteReader("/wHammer.spt");

                  inStream.skipBytes(inStream.readUnsignedByte() + 1);
                  int numFrames = inStream.readUnsignedByte();

                  srcX = new int[numFrames];
                  srcY = new int[numFrames];
                  frameWidth = new int[numFrames];
                  frameHeight = new int[numFrames];
                  for (int f = 0; f < numFrames; f++)
                  {
                     srcX[f] = inStream.readUnsignedByte();
                     srcY[f] = inStream.readUnsignedByte();
                     frameWidth[f] = inStream.readUnsignedByte();
                     frameHeight[f] = inStream.readUnsignedByte();
                  }
                  byte[] imageBuff = new byte[4096];
                  int imageSize = inStream.readInto(imageBuff);

                  image = Image.createImage(imageBuff, 0, imageSize);
                  width = image.getWidth();
                  height = image.getHeight();
                  inStream.closeStream();
               }
               catch (Exception ex)
               {
                  throw new Exception("~error loading~graphics library");
               }
            }
         };

         // Animation table for weapon entry 1.
         weaponAnimations[1] = new AnimationSheet() {

            {
               try
               {
                  SpriteReader inStream = new SpriteReader("/wHammer.spt");

                  inStream.skipBytes(2);
                  int numAnimations = inStream.readUnsignedByte();
                  int numParts = inStream.readUnsignedByte();

                  frameIds = new int[numAnimations][][];
                  offsetX = new int[numAnimations][][];
                  offsetY = new int[numAnimations][][];
                  for (int a = 0; a < numAnimations; a++)
                  {
                     frameIds[a] = new int[numParts][];
                     offsetX[a] = new int[numParts][];
                     offsetY[a] = new int[numParts][];
                     for (int p = 0; p < numParts; p++)
                     {
                        int numFrames = inStream.readUnsignedByte();

                        frameIds[a][p] = new int[numFrames];
                        offsetX[a][p] = new int[numFrames];
                        offsetY[a][p] = new int[numFrames];
                        for (int f = 0; f < numFrames; f++)
                        {
                           frameIds[a][p][f] = inStream.readUnsignedByte();
                           int x = inStream.readUnsignedByte();
                           int y = inStream.readUnsignedByte();

                           offsetX[a][p][f] = (x < 128) ? x : x - 256;
                           offsetY[a][p][f] = (y < 128) ? y : y - 256;
                        }
                     }
                  }
                  inStream.closeStream();
               }
               catch (Exception e)
               {
                  throw new Exception("~Error loading~animation library");
               }
            }
         };

         // Weapon entry 2, also drawn for state 8 whatever weaponType holds.
         weaponSprites[2] = new SpriteSheet() {

            {
               try
               {
                  SpriteReader inStream = new SpriteReader("/wStake.spt");

                  inStream.skipBytes(inStream.readUnsignedByte() + 1);
                  int numFrames = inStream.readUnsignedByte();

                  srcX = new int[numFrames];
                  srcY = new int[numFrames];
                  frameWidth = new int[numFrames];
                  frameHeight = new int[numFrames];
                  for (int f = 0; f < numFrames; f++)
                  {
                     srcX[f] = inStream.readUnsignedByte();
                     srcY[f] = inStream.readUnsignedByte();
                     frameWidth[f] = inStream.readUnsignedByte();
                     frameHeight[f] = inStream.readUnsignedByte();
                  }
                  byte[] imageBuff = new byte[4096];
                  int imageSize = inStream.readInto(imageBuff);

                  image = Image.createImage(imageBuff, 0, imageSize);
                  width = image.getWidth();
                  height = image.getHeight();
                  inStream.closeStream();
               }
               catch (Exception ex)
               {
                  throw new Exception("~error loading~graphics library");
               }
            }
         };

         // Animation table for weapon entry 2.
         weaponAnimations[2] = new AnimationSheet() {

            {
               try
               {
                  SpriteReader inStream = new SpriteReader("/wStake.spt");

                  inStream.skipBytes(2);
                  int numAnimations = inStream.readUnsignedByte();
                  int numParts = inStream.readUnsignedByte();

                  frameIds = new int[numAnimations][][];
                  offsetX = new int[numAnimations][][];
                  offsetY = new int[numAnimations][][];
                  for (int a = 0; a < numAnimations; a++)
                  {
                     frameIds[a] = new int[numParts][];
                     offsetX[a] = new int[numParts][];
                     offsetY[a] = new int[numParts][];
                     for (int p = 0; p < numParts; p++)
                     {
                        int numFrames = inStream.readUnsignedByte();

                        frameIds[a][p] = new int[numFrames];
                        offsetX[a][p] = new int[numFrames];
                        offsetY[a][p] = new int[numFrames];
                        for (int f = 0; f < numFrames; f++)
                        {
                           frameIds[a][p][f] = inStream.readUnsignedByte();
                           int x = inStream.readUnsignedByte();
                           int y = inStream.readUnsignedByte();

                           offsetX[a][p][f] = (x < 128) ? x : x - 256;
                           offsetY[a][p][f] = (y < 128) ? y : y - 256;
                        }
                     }
                  }
                  inStream.closeStream();
               }
               catch (Exception e)
               {
                  throw new Exception("~Error loading~animation library");
               }
            }
         };

         // Weapon entry 3; shoot() and update() fire it with the default shot kind 0 and a delay
         // of 3.
         weaponSprites[3] = new SpriteSheet() {

            {
               try
               {
                  SpriteReader inStream = new SpriteReader("/wPistol.spt");

                  inStream.skipBytes(inStream.readUnsignedByte() + 1);
                  int numFrames = inStream.readUnsignedByte();

                  srcX = new int[numFrames];
                  srcY = new int[numFrames];
                  frameWidth = new int[numFrames];
                  frameHeight = new int[numFrames];
                  for (int f = 0; f < numFrames; f++)
                  {
                     srcX[f] = inStream.readUnsignedByte();
                     srcY[f] = inStream.readUnsignedByte();
                     frameWidth[f] = inStream.readUnsignedByte();
                     frameHeight[f] = inStream.readUnsignedByte();
                  }
                  byte[] imageBuff = new byte[4096];
                  int imageSize = inStream.readInto(imageBuff);

                  image = Image.createImage(imageBuff, 0, imageSize);
                  width = image.getWidth();
                  height = image.getHeight();
                  inStream.closeStream();
               }
               catch (Exception ex)
               {
                  throw new Exception("~error loading~graphics library");
               }
            }
         };

         // Animation table for weapon entry 3.
         weaponAnimations[3] = new AnimationSheet() {

            {
               try
               {
                  SpriteReader inStream = new SpriteReader("/wPistol.spt");

                  inStream.skipBytes(2);
                  int numAnimations = inStream.readUnsignedByte();
                  int numParts = inStream.readUnsignedByte();

                  frameIds = new int[numAnimations][][];
                  offsetX = new int[numAnimations][][];
                  offsetY = new int[numAnimations][][];
                  for (int a = 0; a < numAnimations; a++)
                  {
                     frameIds[a] = new int[numParts][];
                     offsetX[a] = new int[numParts][];
                     offsetY[a] = new int[numParts][];
                     for (int p = 0; p < numParts; p++)
                     {
                        int numFrames = inStream.readUnsignedByte();

                        frameIds[a][p] = new int[numFrames];
                        offsetX[a][p] = new int[numFrames];
                        offsetY[a][p] = new int[numFrames];
                        for (int f = 0; f < numFrames; f++)
                        {
                           frameIds[a][p][f] = inStream.readUnsignedByte();
                           int x = inStream.readUnsignedByte();
                           int y = inStream.readUnsignedByte();

                           offsetX[a][p][f] = (x < 128) ? x : x - 256;
                           offsetY[a][p][f] = (y < 128) ? y : y - 256;
                        }
                     }
                  }
                  inStream.closeStream();
               }
               catch (Exception e)
               {
                  throw new Exception("~Error loading~animation library");
               }
            }
         };

         // Weapon entry 4: shot kind 1, delay 5, recoil 7 in the air and 4 on the ground.
         weaponSprites[4] = new SpriteSheet() {

            {
               try
               {
                  SpriteReader inStream = new SpriteReader("/wShotgun.spt");

                  inStream.skipBytes(inStream.readUnsignedByte() + 1);
                  int numFrames = inStream.readUnsignedByte();

                  srcX = new int[numFrames];
                  srcY = new int[numFrames];
                  frameWidth = new int[numFrames];
                  frameHeight = new int[numFrames];
                  for (int f = 0; f < numFrames; f++)
                  {
                     srcX[f] = inStream.readUnsignedByte();
                     srcY[f] = inStream.readUnsignedByte();
                     frameWidth[f] = inStream.readUnsignedByte();
                     frameHeight[f] = inStream.readUnsignedByte();
                  }
                  byte[] imageBuff = new byte[4096];
                  int imageSize = inStream.readInto(imageBuff);

                  image = Image.createImage(imageBuff, 0, imageSize);
                  width = image.getWidth();
                  height = image.getHeight();
                  inStream.closeStream();
               }
               catch (Exception ex)
               {
                  throw new Exception("~error loading~graphics library");
               }
            }
         };

         // Animation table for weapon entry 4.
         weaponAnimations[4] = new AnimationSheet() {

            {
               try
               {
                  SpriteReader inStream = new SpriteReader("/wShotgun.spt");

                  inStream.skipBytes(2);
                  int numAnimations = inStream.readUnsignedByte();
                  int numParts = inStream.readUnsignedByte();

                  frameIds = new int[numAnimations][][];
                  offsetX = new int[numAnimations][][];
                  offsetY = new int[numAnimations][][];
                  for (int a = 0; a < numAnimations; a++)
                  {
                     frameIds[a] = new int[numParts][];
                     offsetX[a] = new int[numParts][];
                     offsetY[a] = new int[numParts][];
                     for (int p = 0; p < numParts; p++)
                     {
                        int numFrames = inStream.readUnsignedByte();

                        frameIds[a][p] = new int[numFrames];
                        offsetX[a][p] = new int[numFrames];
                        offsetY[a][p] = new int[numFrames];
                        for (int f = 0; f < numFrames; f++)
                        {
                           frameIds[a][p][f] = inStream.readUnsignedByte();
                           int x = inStream.readUnsignedByte();
                           int y = inStream.readUnsignedByte();

                           offsetX[a][p][f] = (x < 128) ? x : x - 256;
                           offsetY[a][p][f] = (y < 128) ? y : y - 256;
                        }
                     }
                  }
                  inStream.closeStream();
               }
               catch (Exception e)
               {
                  throw new Exception("~Error loading~animation library");
               }
            }
         };

         // Weapon entry 5: shot kind 2, delay 2, recoil 3 in the air and 1 on the ground.
         weaponSprites[5] = new SpriteSheet() {

            {
               try
               {
                  SpriteReader inStream = new SpriteReader("/wM16.spt");

                  inStream.skipBytes(inStream.readUnsignedByte() + 1);
                  int numFrames = inStream.readUnsignedByte();

                  srcX = new int[numFrames];
                  srcY = new int[numFrames];
                  frameWidth = new int[numFrames];
                  frameHeight = new int[numFrames];
                  for (int f = 0; f < numFrames; f++)
                  {
                     srcX[f] = inStream.readUnsignedByte();
                     srcY[f] = inStream.readUnsignedByte();
                     frameWidth[f] = inStream.readUnsignedByte();
                     frameHeight[f] = inStream.readUnsignedByte();
                  }
                  byte[] imageBuff = new byte[4096];
                  int imageSize = inStream.readInto(imageBuff);

                  image = Image.createImage(imageBuff, 0, imageSize);
                  width = image.getWidth();
                  height = image.getHeight();
                  inStream.closeStream();
               }
               catch (Exception ex)
               {
                  throw new Exception("~error loading~graphics library");
               }
            }
         };

         // Animation table for weapon entry 5.
         weaponAnimations[5] = new AnimationSheet() {

            {
               try
               {
                  SpriteReader inStream = new SpriteReader("/wM16.spt");

                  inStream.skipBytes(2);
                  int numAnimations = inStream.readUnsignedByte();
                  int numParts = inStream.readUnsignedByte();

                  frameIds = new int[numAnimations][][];
                  offsetX = new int[numAnimations][][];
                  offsetY = new int[numAnimations][][];
                  for (int a = 0; a < numAnimations; a++)
                  {
                     frameIds[a] = new int[numParts][];
                     offsetX[a] = new int[numParts][];
                     offsetY[a] = new int[numParts][];
                     for (int p = 0; p < numParts; p++)
                     {
                        int numFrames = inStream.readUnsignedByte();

                        frameIds[a][p] = new int[numFrames];
                        offsetX[a][p] = new int[numFrames];
                        offsetY[a][p] = new int[numFrames];
                        for (int f = 0; f < numFrames; f++)
                        {
                           frameIds[a][p][f] = inStream.readUnsignedByte();
                           int x = inStream.readUnsignedByte();
                           int y = inStream.readUnsignedByte();

                           offsetX[a][p][f] = (x < 128) ? x : x - 256;
                           offsetY[a][p][f] = (y < 128) ? y : y - 256;
                        }
                     }
                  }
                  inStream.closeStream();
               }
               catch (Exception e)
               {
                  throw new Exception("~Error loading~animation library");
               }
            }
         };
         // Weapon entry 6: shot kind 3, delay 5, no recoil.
         weaponSprites[6] = new SpriteSheet() {

            {
               try
               {
                  SpriteReader inStream = new SpriteReader("/wThrower.spt");

                  inStream.skipBytes(inStream.readUnsignedByte() + 1);
                  int numFrames = inStream.readUnsignedByte();

                  srcX = new int[numFrames];
                  srcY = new int[numFrames];
                  frameWidth = new int[numFrames];
                  frameHeight = new int[numFrames];
                  for (int f = 0; f < numFrames; f++)
                  {
                     srcX[f] = inStream.readUnsignedByte();
                     srcY[f] = inStream.readUnsignedByte();
                     frameWidth[f] = inStream.readUnsignedByte();
                     frameHeight[f] = inStream.readUnsignedByte();
                  }
                  byte[] imageBuff = new byte[4096];
                  int imageSize = inStream.readInto(imageBuff);

                  image = Image.createImage(imageBuff, 0, imageSize);
                  width = image.getWidth();
                  height = image.getHeight();
                  inStream.closeStream();
               }
               catch (Exception ex)
               {
                  throw new Exception("~error loading~graphics library");
               }
            }
         };

         // Animation table for weapon entry 6.
         weaponAnimations[6] = new AnimationSheet() {

            {
               try
               {
                  SpriteReader inStream = new SpriteReader("/wThrower.spt");

                  inStream.skipBytes(2);
                  int numAnimations = inStream.readUnsignedByte();
                  int numParts = inStream.readUnsignedByte();

                  frameIds = new int[numAnimations][][];
                  offsetX = new int[numAnimations][][];
                  offsetY = new int[numAnimations][][];
                  for (int a = 0; a < numAnimations; a++)
                  {
                     frameIds[a] = new int[numParts][];
                     offsetX[a] = new int[numParts][];
                     offsetY[a] = new int[numParts][];
                     for (int p = 0; p < numParts; p++)
                     {
                        int numFrames = inStream.readUnsignedByte();

                        frameIds[a][p] = new int[numFrames];
                        offsetX[a][p] = new int[numFrames];
                        offsetY[a][p] = new int[numFrames];
                        for (int f = 0; f < numFrames; f++)
                        {
                           frameIds[a][p][f] = inStream.readUnsignedByte();
                           int x = inStream.readUnsignedByte();
                           int y = inStream.readUnsignedByte();

                           offsetX[a][p][f] = (x < 128) ? x : x - 256;
                           offsetY[a][p][f] = (y < 128) ? y : y - 256;
                        }
                     }
                  }
                  inStream.closeStream();
               }
               catch (Exception e)
               {
                  throw new Exception("~Error loading~animation library");
               }
            }
         };

         // Reached only when every loader above has finished without throwing.
         initialized = true;
      }
      ////////////////////////////////////////////

      // initialize default values
      this.arena = arena;
      // Inactive until spawn(); update() and paint() return at once while this is false.
      active = false;
      kind = 0;
      state = 0;
      facing = 0;
      animIndex = 0; // idle animation
      weaponAnim = 0;
      weaponFrame = 0;
      frameIndex = 0;
      this.x = 0;
      this.y = 0;
      // Default only; spawn() and queueCharacter() overwrite it.
      health = 40;
      visible = true;
      weaponType = 8;  // no weapon initially
      // size is the height of the body frame that animation 0, part 0, frame 0 points to. It
      // serves as the reach radius in shoot(), the muzzle offset, and the gap between y and the
      // feet used by spawn, landing and the elevator.
      size = baseSprite.frameHeight[baseAnimation.frameIds[0][0][0]];
   }

   /**
    * Returns to state 0 with the idle animation unless the situation forces something else. The
    * checks run in order: state 15 is never left here, a climber still off the ground stays on the
    * ladder with velocity 0 so update() holds its frame, and a body whose centre is inside solid
    * tiles is sent to duck(). Many states end by calling this.
    */
   public void setIdle()
   {
      if (state == 15) return; // this state can not be broken
      if (state == 9 && !onGround(x, y))
      {
         velocity = 0;  // hang on the climbable tile
         return;
      }
      if (isObstructed(x, y))
      {  // the center of the character is in the solid area
         // duck() only acts from states 0, 1 and 5; from any other state this branch returns with
         // the state unchanged.
         duck();
         return;
      }
      state = 0;
      animIndex = 0;
      frameIndex = 0;
      animated = false;
      weaponAnim = 0;
      weaponFrame = 0;
      showWeapon = true;
   }

   /**
    * Direction 1 runs with speed -5, any other value with +5. Accepted from idle, duck and ladder,
    * and from run only to reverse: running with facing 0 and direction 1 gives (direction == 1 ? 0
    * : 1) = 0, equal to facing, so the call goes on, while direction 0 in the same case returns.
    */
   public void startRun(int direction)
   {
      if (state != 0 &&
          (state != 1 || facing != ((direction == 1) ? 0 : 1)) &&
          state != 4 && state != 9)
         return;
      // A duck with its centre in solid tiles cannot stand into a run, so it dashes out instead.
      if (state == 4 && isObstructed(x, y))
      { // at least do a dash instead
         dash(direction);
         return;
      }
      if (state == 9)
      { // let go of the climbable tile
         // fall() uses the same direction value, drifting sideways at 5 unless direction is 3.
         fall(direction);
         return;
      }
      // A new run restarts the body and weapon animations at their first frame.
      state = 1;
      facing = direction;
      speed = (direction == 1) ? -5 : 5;
      animIndex = 1;
      frameIndex = 0;
      animated = false;
      weaponFrame = 0;
      weaponAnim = 0;
      showWeapon = true;
   }

   /**
    * The up action: it pushes a climber upward, grabs a ladder tile at the centre, or else tries a
    * straight jump. States 8, 10, 11, 13, 14 and 15 match no case and ignore the call.
    */
   public void climb()
   {
      switch (state)
      {
         case 0:
         case 1:
         case 2:
         case 3:
         case 4:
         case 5:
         case 6:
         case 7:
         case 9:
         case 12:
         {
            if (state == 9)
            {
               // Negative velocity moves up, because state 9 in update() adds velocity to y.
               velocity = -4;
               return;
            }
            // Nothing starts while the centre is inside solid tiles.
            if (isObstructed(x, y)) return;
            if (isLadder(x, y))
            {
               state = 9;
               // Centring x on the ladder cell keeps later isLadder checks at x inside that
               // column.
               x = arena.tileMap.cellCenterX(x);
               velocity = -4;
               animIndex = 9;
               frameIndex = 0;
               animated = false;
               showWeapon = false;
               return;
            }
            // Direction 2 is a straight jump; jump() itself ignores it unless the state is 0, 1 or
            // 4.
            jump(2);
            return;
         }
      }
   }

   /**
    * The down action: a climber moves down at 4 per tick, anyone else tries to duck.
    */
   public void release()
   {
      if (state == 9)
      {
         velocity = 4;
         return;
      }
      duck();
   }

   /**
    * Starts state 3 with timer 0, so update() reads easeDownTable from its first step; it has no
    * state guard and can be called from any state. Direction 3 means no sideways drift, 1 means
    * speed -5 and other values +5; facing changes only for a sideways fall.
    */
   public void fall(int direction)
   {
      state = 3;
      speed = (direction == 3) ? 0 : (direction == 1) ? -5 : 5;
      velocity = 15;
      timer = 0;
      animIndex = 3;
      frameIndex = 0;
      animated = false;
      weaponFrame = 0;
      weaponAnim = 0;
      showWeapon = true;
      if (direction != 3) facing = direction;
   }

   /**
    * Only from idle, run or duck. Direction 2 is straight up, but while running it is replaced by
    * facing, so a running jump keeps moving sideways at 5. With velocity 15 the rise lasts six
    * ticks and totals 13 pixels before update() turns it into a fall.
    */
   public void jump(int direction)
   {
      if (state != 0 && state != 1 && state != 4) return;
      if (direction == 2 && state == 1) direction = facing;
      state = 2;
      speed = (direction == 2) ? 0 : (direction == 1) ? -5 : 5;
      velocity = 15;
      timer = 0;
      animIndex = 2;
      frameIndex = 0;
      animated = false;
      weaponFrame = 0;
      weaponAnim = 0;
      showWeapon = true;
      if (direction != 2) facing = direction;
   }

   /**
    * Only idle, run and dash can drop into a duck; other states return unchanged.
    */
   public void duck()
   {
      if (state != 0 && state != 1 && state != 5) return;
      state = 4;
      animIndex = 4;
      frameIndex = 0;
      animated = false;
      weaponFrame = 0;
      weaponAnim = 0;
      showWeapon = true;
   }

   /**
    * From idle or duck only; speed follows the new facing, -5 for facing 1 and +5 otherwise.
    */
   public void dash(int direction)
   {

      if (state != 0 && state != 4) return;
      state = 5;
      facing = direction;
      speed = (facing == 1) ? -5 : 5;
      timer = 10; // how long you can dash
      animIndex = 5;
      frameIndex = 0;
      animated = false;
      weaponFrame = 0;
      weaponAnim = 0;
      showWeapon = true;
   }

   /**
    * The attack action, in two independent blocks. The first fires guns while in the air; the
    * second, for ground states, picks an armed attack, a contact reaction or the weapon's own move
    * from what is within reach. States 2 and 3 are not in the ground list, so in the air only the
    * first block acts.
    */
   public void shoot()
   {
      if (state == 2 || state == 3)
      {
         // In the air only weapon types 3 and above, other than 8, do anything; types 0 to 2 are
         // ignored.
         if (weaponType != 8 && weaponType > 2)
         {
            if (cooldown == 0)
            {
               // These defaults cover weapon 3 and any type without a case below.
               int shotKind = 0;
               int delay = 3;

               switch (weaponType)
               {
                  case 4:
                     shotKind = 1;
                     delay = 5;
                     break;
                  case 5:
                     shotKind = 2;
                     delay = 2;
                     break;
                  case 6:
                     shotKind = 3;
                     delay = 5;
                     break;
               }
               // The shot starts size pixels ahead of the centre on the facing side and 5 pixels
               // above y.
               arena.spawnShot(shotKind, x + ((facing == 1) ? -size : size), y - 5);
               // Air recoil pushes opposite to facing, 7 pixels for weapon 4 and 3 for weapon 5,
               // and is skipped when the pushed spot is not free.
               if (weaponType == 4)
               {
                  int recoil = 7;
                  int recoilX = x + ((facing == 1) ? recoil : -recoil);
                  if (isFree(recoilX, y)) x = recoilX;
               }
               else if (weaponType == 5)
               {
                  int recoil = 3;
                  int recoilX = x + ((facing == 1) ? recoil : -recoil);
                  if (isFree(recoilX, y)) x = recoilX;
               }
               // Counted in update() ticks: a delay of 2 needs two update() calls before cooldown
               // is back to 0.
               cooldown = delay;
            }
         }
      }
      if (state == 0 || state == 1 || state == 4 ||
          state == 5 || state == 14)
      {
         // No attack or reaction starts while the centre is inside solid tiles.
         if (isObstructed(x, y)) return;
         boolean hitEnemy = false;
         int attack = 0;
         // An opponent is in reach when its squared distance from the centre is below size
         // squared; with size 20, one 19 pixels away on one axis counts and one 20 pixels away
         // does not.
         for (int i = 0; i < arena.zombieCount; i++)
            if (arena.zombies[i].active)
            {
               // Zombies in state 4 are passed over. This loop has no break, so every zombie is
               // checked and any one that qualifies sets attack.
               if (arena.zombies[i].state == 4) continue;
               int xx = arena.zombies[i].x - x;
               int yy = arena.zombies[i].y - y;
               if (xx * xx + yy * yy < size * size)
               {
                  if (arena.zombies[i].state == 8)
                     if (armed) attack = 1;
                  hitEnemy = true;
               }
            }
         for (int i = 0; i < arena.thugCount; i++)
            if (arena.thugs[i].active)
            {
               // Thugs in state 6 are passed over; a thug in reach only sets hitEnemy, never
               // attack.
               if (arena.thugs[i].state == 6) continue;
               int xx = arena.thugs[i].x - x;
               int yy = arena.thugs[i].y - y;
               if (xx * xx + yy * yy < size * size)
               {
                  hitEnemy = true;
                  break;
               }
            }
         for (int i = 0; i < arena.enemyCount; i++)
            if (arena.enemies[i].active)
            {
               // Enemies in state 16 are passed over.
               if (arena.enemies[i].state == 16) continue;
               int bx = arena.enemies[i].x;
               // In state 17 the tested point is moved by size: with size 20, an enemy at x 100
               // with facing 1 is tested at bx 120.
               if (arena.enemies[i].state == 17) bx += (arena.enemies[i].facing == 1) ? size : -size;
               int xx = bx - x;
               int yy = arena.enemies[i].y - y;
               if (xx * xx + yy * yy < size * size)
               {
                  if (arena.enemies[i].state == 17)
                     if (armed) attack = 1;
                  hitEnemy = true;
                  break;
               }
            }
         // Reset before the choice, so even the cooldown return below leaves weaponFrame at 0 and
         // the weapon shown.
         weaponFrame = 0;
         showWeapon = true;
         // Priority is armed attack, then plain contact, then the weapon's own move.
         if (attack != 0)
         {
            state = 8;
            animIndex = 8;
            weaponAnim = 1;
         }
         else if (hitEnemy)
         {
            state = 12;
            animIndex = 13;
            weaponAnim = 0;
         }
         else
         {
            // With nothing in reach, types 0 and 1 start state 6, types 3 to 6 start state 7 when
            // cooldown allows, and type 8 gets state 12. Types 2 and 7 match no case, so the state
            // is kept while the frame counters below are still reset.
            switch (weaponType)
            {
               case 0:
               case 1:
                  state = 6;
                  animIndex = 6;
                  weaponAnim = 1;
                  break;
               case 3:
               case 4:
               case 5:
               case 6:
                  if (cooldown == 0)
                  {
                     state = 7;
                     animIndex = 7;
                     weaponAnim = 1;
                  } else return;
                  break;
               case 8:
                  state = 12;
                  animIndex = 13;
                  weaponAnim = 0;
                  break;
            }
         }
         // Every branch that reaches here starts its animation from the first frame.
         frameIndex = 0;
         animated = false;
      }
   }

   /**
    * speed and velocity hold the destination during states 10 and 11; neither handler steps the
    * character, so these fields only carry the saved position until update() copies it into x and
    * y. floorY - size puts the feet on floorY.
    */
   public void enterElevator(int targetX, int floorY)
   {
      state = 10;
      speed = targetX;  // saved X
      velocity = floorY - size;  // saved Y
      // update() tests timer-- == 0, so a value of 4 lasts five ticks before the move to the saved
      // position.
      timer = 4;  // length
      animIndex = 11;
      frameIndex = 0;
      animated = false;
      showWeapon = false;
   }

   /**
    * Five ticks later, by the same timer-- == 0 count, update() goes idle and flips facing.
    */
   public void leaveElevator()
   {
      state = 11;
      timer = 4; // delay
      animIndex = 12;
      frameIndex = 0;
      animated = false;
      showWeapon = false;
   }

   /**
    * States in the list lose one health point and are knocked back; states 8, 10, 11, 13, 14 and
    * 15 ignore the hit. The pre-decrement means health 0 dies at -1 while health 1 survives at 0.
    */
   public void takeHit(int direction)
   {
      switch (state)
      {
         case 0:
         case 1:
         case 2:
         case 3:
         case 4:
         case 5:
         case 6:
         case 7:
         case 9:
         case 12:
         {
            SoundManager.vibrate(100);
            if (--health < 0)
            { // you die
               die();
               return;
            }
            state = 13;
            // Knockback speed is applied each tick in state 13 until the hit animation ends;
            // direction 1 pushes by -4.
            speed = (direction == 1) ? -4 : 4;
            animIndex = 14;
            frameIndex = 0;
            animated = false;
            showWeapon = true;
         }
      }
   }

   /**
    * Enters state 14 from any state, without a guard; update() then drains one health point per
    * tick in that state.
    */
   public void stagger()
   {
      state = 14;
      animIndex = 15;
      frameIndex = 0;
      animated = false;
      weaponAnim = 0;
      weaponFrame = 0;
      showWeapon = true;
      SoundManager.vibrate(100);
   }

   /**
    * setIdle() and takeHit() both leave state 15 untouched. The body drifts opposite to facing at
    * 5 per tick while the animation plays, flashTimer 30 makes paint() blink, and timer 15 is
    * spent only after the body turns invisible.
    */
   public void die()
   {
      state = 15;
      timer = 15;
      flashTimer = 30;
      speed = (facing == 1) ? 5 : -5;
      animIndex = 16;
      frameIndex = 0;
      animated = false;
      showWeapon = false;
      SoundManager.play("death.ws", false);
   }

   /**
    * Activates and places the character with the given kind, weapon, armed flag and health. this.y
    * is set size above the given y, matching the landing code that snaps y + size to a cell. State
    * -1 is outside the checks setIdle makes for states 15 and 9, so setIdle goes straight to its
    * obstruction test and idle reset.
    */
   public void spawn(int character, int x, int y, int direction, int weapon, boolean armed, int health)
   {

      state = -1;
      kind = character;
      this.x = x;
      this.y = y - size;
      facing = direction;
      weaponType = weapon;
      this.armed = armed;
      active = true;
      visible = true;
      this.health = health;
      weaponAnim = 0;
      weaponFrame = 0;
      setIdle();
   }

   /**
    * Health changes at once, kind only once update() has counted flashTimer from 10 down to 0, so
    * the character blinks in its old look first. A second call before then replaces the pending
    * kind and restarts the count.
    */
   public void queueCharacter(int character, int health)
   {
      pendingCharacter = character;
      this.health = health;
      flashTimer = 10;
      pendingSwitch = true;
   }

   /**
    * One tick: timers and a pending character switch, then the handler for the current state, then
    * the shared frame step.
    */
   public void update()
   {
      if (!active) return;
      if (flashTimer > 0) flashTimer--;
      if (cooldown > 0) cooldown--;
      // flashTimer is decreased first, so with 10 from queueCharacter the switch happens on the
      // tenth update() call.
      if (pendingSwitch && flashTimer == 0)
      {
         kind = pendingCharacter;
         pendingSwitch = false;
      }
      // Frame count of the current body animation, read from entry [0][animIndex] of the part
      // table for kind. endReached and beforeLastFrame are taken before the handler runs, so a
      // handler that starts a new animation still sees the old flags.
      int end = partAnimations[kind].frameIds[0][animIndex].length;
      boolean endReached = frameIndex + 1 == end;
      beforeLastFrame = (frameIndex + 2 == end);
      boolean loop = false;  // restart the animation once it ends
      boolean hold = false;  // keep the current animation frame

      switch (state)
      {
         case 0: // idle
         {
            loop = true;
            break;
         }
         case 1: // run
         {
            // A blocked run goes idle, yet the ground check below still runs and can turn it into
            // a fall.
            if (isFree(x + speed, y))
               x += speed;
            else setIdle();
            if (!onGround(x, y))
            {
               fall(facing);
               break;
            }
            loop = true;
            break;
         }
         case 2: // jump
         {
            // Six rising ticks, timer 0 to 5; timer 0 moves only sideways because dy stays 0.
            if (timer < 6)
            {
               int dy = 0;
               if (timer > 0)
               {
                  dy = (velocity * (easeUpTable[timer] - easeUpTable[timer - 1])) >> 16;
               }
               // A blocked rise or sideways step ends the jump at once in a straight fall.
               if (isFree(x + speed, y - dy))
               {
                  x += speed;
                  y -= dy;
               }
               else
               {
                  fall(3);
               }
               timer++;
               break;
            }
            // At timer 6 fall() resets timer to 0 and velocity to 15, so the case below starts the
            // descent from the first eased step on this same tick.
            fall((speed != 0) ? facing : 3);
            // falls through into the falling movement
         }
         case 3: // fall
         {
            int dy = 0;
            // Eased phase for timer 0 to 5, then a fixed step; timer keeps counting in both, which
            // the landing code uses to measure the fall.
            if (timer < 6)
            {
               if (timer > 0)
               {
                  dy = (velocity * (easeDownTable[timer] - easeDownTable[timer - 1])) >> 16;
               }
               timer++;
            }
            else
            {
               // After the eased phase each tick moves a fixed step; with velocity 15 the doubled
               // last difference gives dy -10, so y grows by 10 per tick.
               dy = (velocity * (easeDownTable[5] - easeDownTable[4]) * 2) >> 16;
               timer++;
            }
            // A blocked sideways step stops drifting for the rest of the fall, but the vertical
            // move below still happens.
            if (isFree(x + speed, y - dy))
            {
               x += speed;
            }
            else
            {
               speed = 0;
            }
            y -= dy;
            if (onGround(x, y))
            {
               // Landing aligns the feet, y + size, to the cell snapToCellY returns, then
               // subtracts size to get y back.
               y = arena.tileMap.snapToCellY(y + size) - size;
               // timer counts ticks since the fall began, and under 10 is a soft landing. Longer
               // falls cost health before takeHit takes one more point: at timer 14 that is 10
               // plus 1, at 16 it is 20 plus 1, and past 17 health is set to -10 so takeHit's
               // decrement leads to die().
               if (timer < 10)
               {
                  setIdle();
               }
               else
               {
                  if (timer > 12) health -= 10;
                  if (timer > 15) health -= 10;
                  if (timer > 17) health = -10;
                  takeHit(facing);
               }
            }
            break;
         }
         case 5: // dash
         {
            // timer-- > 0 gives ten moving ticks from dash()'s 10; on the eleventh setIdle ends
            // the dash.
            if (timer-- > 0)
            {
               // The dash keeps moving while the next spot is obstructed or free, and goes idle
               // only when it is neither.
               if (isObstructed(x + speed, y)) x += speed;
               else if (isFree(x + speed, y)) x += speed;
               else setIdle();
            }
            else
            {
               setIdle();
            }
            // The ground check follows every step, even one that has just gone idle.
            if (!onGround(x, y)) fall(facing);
            break;
         }
         // States 6 and 8 play the animation once, stepping weaponFrame alongside the body frame,
         // and go idle on its last frame.
         case 6:
         case 8:
         {
            if (endReached)
            {
               setIdle();
               break;
            }
            if (animated) weaponFrame++;
            break;
         }
         case 7: // firing a gun on the ground
         {
            // Fires with the same shot table as shoot(), at most once per cooldown, while the
            // animation plays.
            if (cooldown == 0)
            {
               int shotKind = 0;
               int delay = 3;

               switch (weaponType)
               {
                  case 4:
                     shotKind = 1;
                     delay = 5;
                     break;
                  case 5:
                     shotKind = 2;
                     delay = 2;
                     break;
                  case 6:
                     shotKind = 3;
                     delay = 5;
                     break;
               }
               arena.spawnShot(shotKind, x + ((facing == 1) ? -size : size), y - 5);
               cooldown = delay;
            }
            // Recoil is applied on every tick before the last frame, not only on ticks that fire.
            if (endReached) setIdle();  // lag frames
            else if (weaponType == 4 || weaponType == 5)
            {  // recoil here
               int recoil = (weaponType == 4) ? 4 : 1; // weaker than in the air
               int recoilX = x + ((facing == 1) ? recoil : -recoil);
               if (isFree(recoilX, y))
               {
                  x = recoilX;
                  // Being pushed off a ledge ends the shooting in a straight fall.
                  if (!onGround(x, y))
                     fall(3);
               }
            }
            break;
         }
         case 9: // climbing
         {
            // velocity 0 comes from setIdle's hang on the ladder; hold keeps the current frame.
            if (velocity == 0)
            {
               hold = true;
               break;
            }
            // The climber moves only if the destination tile is a ladder; otherwise it stays put,
            // and with neither loop nor hold set the frame still advances up to the animation's
            // end.
            if (isLadder(x, y + velocity))
            {
               y += velocity;
               // Reaching ground at the ladder's foot snaps the feet to the cell and ends the
               // climb.
               if (onGround(x, y))
               {
                  y = arena.tileMap.snapToCellY(y + size) - size;
                  setIdle();
               }
               else loop = true;
            }
            break;
         }
         case 10:
         {
            if (timer-- == 0)
            { // move to the saved position
               x = speed;  // get the saved X
               // velocity holds floorY - size, saved by enterElevator.
               y = velocity;
               leaveElevator();
            }
            break;
         }
         case 11:
         {
            if (timer-- == 0)
            { // finish the sequence
               setIdle();
               // facing is flipped after setIdle, so the character leaves turned the other way.
               facing = (facing == 1) ? 0 : 1;
            }
            break;
         }
         case 12:
         {
            // State 12 plays its animation once and then goes idle.
            if (endReached) setIdle();
            break;
         }
         case 13: // hit
         {
            // After the hit animation the character goes idle on ground, or falls with direction 1
            // when the knockback was negative and 0 otherwise.
            if (endReached)
            {
               if (onGround(x, y)) setIdle();
               else fall((speed < 0) ? 1 : 0);
            }
            else
            {
               if (isFree(x + speed, y))
                  x += speed;
            }
            break;
         }
         case 14:
         {
            // The value is compared before the decrement: health 0 becomes -1 on one tick, and
            // die() comes on the next.
            if (health-- < 0) die();
            loop = true;
            break;
         }
         case 15: // dead
         {
            // The body drifts until the last frame is reached, then hides; without loop the last
            // frame is kept.
            if (endReached)
            {
               visible = false;
            }
            else
            {
               if (isFree(x + speed, y))
                  x += speed;
            }
            // Counting from 15, --timer < 0 needs 16 ticks, the first being the one where visible
            // turns false, before active is cleared.
            if (!visible)
            {
               if (--timer < 0)
               {
                  active = false;
               }
            }
            break;
         }
      }
      // Frame step after the handler. Without loop the last frame is held, which keeps endReached
      // true for the one-shot states until their handlers leave them.
      if (endReached)
      {  // reset to base pose
         if (loop) frameIndex = 0;
      }
      else
      { // not the end animation frame
         // Transition methods clear animated, so an animation started during this tick does not
         // advance until animated is true again.
         if (animated && !hold) frameIndex++;
      }
   }

   /**
    * A point counts as ladder only when the tile map reports tile id 3 there.
    */
   private boolean isLadder(int x, int y)
   {
      if (arena.tileMap.tileAt(x, y) == 3)
         return true;
      return false;
   }

   /**
    * Draws the body through drawFrame, then, when a weapon is held and shown, the weapon frame
    * positioned from both its own offsets and the body part frame's offsets.
    */
   public void paint(Graphics graphics)
   {
      // Any exception while drawing, such as an index beyond a sheet's frame tables, is caught
      // below and ends this frame's draw without error.
      try
      {
         if (!active) return;
         // Odd flashTimer values skip the whole draw; since flashTimer falls by one each tick, the
         // character is drawn every other tick while it runs.
         if (flashTimer % 2 == 1) return;
         super.drawFrame(graphics, partSprites[kind], baseSprite, partAnimations[kind], baseAnimation);
         if (weaponType == 8) return;
         if (showWeapon)
         {
            // Attack state 8 always draws weapon entry 2, whatever weaponType holds.
            int weaponIndex = (state == 8) ? 2 : weaponType;
            int weaponFrameId = weaponAnimations[weaponIndex].frameIds[0][weaponAnim][weaponFrame];
            int weaponDx = weaponAnimations[weaponIndex].offsetX[0][weaponAnim][weaponFrame];
            int weaponDy = weaponAnimations[weaponIndex].offsetY[0][weaponAnim][weaponFrame];
            int weaponSrcX = weaponSprites[weaponIndex].srcX[weaponFrameId];
            int weaponSrcY = weaponSprites[weaponIndex].srcY[weaponFrameId];
            int weaponW = weaponSprites[weaponIndex].frameWidth[weaponFrameId];
            int weaponH = weaponSprites[weaponIndex].frameHeight[weaponFrameId];
            // The body part's current frame width and offsets anchor the weapon, so the weapon
            // follows the pose frame by frame.
            int topFrameId = partAnimations[kind].frameIds[0][animIndex][frameIndex];
            int topDx = partAnimations[kind].offsetX[0][animIndex][frameIndex];
            int topDy = partAnimations[kind].offsetY[0][animIndex][frameIndex];
            int topW = partSprites[kind].frameWidth[topFrameId];

            // For facing 1 the x position is mirrored within the body frame width: with x 100,
            // topW 20, weaponW 8, weaponDx 3 and topDx 1, the normal left edge is 100 - 10 + 3 + 1
            // = 94 and the mirrored one is 100 - 10 + 12 - 3 - 1 = 98.
            if (facing == 1)
            {  // mirrored weapon frames sit in the lower half of the sheet
               drawSprite(graphics, weaponSprites[weaponIndex].image,
                          x - topW / 2 + (topW - weaponW) - weaponDx - topDx,
                          y - weaponH + weaponDy + topDy,
                          weaponSrcX,
                          weaponSrcY + weaponSprites[weaponIndex].height / 2,
                          weaponW, weaponH);
               return;
            }
            // The weapon's bottom edge sits at y, moved by the weapon and body offsets.
            drawSprite(graphics, weaponSprites[weaponIndex].image,
                       x - topW / 2 + weaponDx + topDx,
                       y - weaponH + weaponDy + topDy, weaponSrcX, weaponSrcY,
                       weaponW, weaponH);
         }
      }
      catch (Exception e)
      {
      }
   }
}
