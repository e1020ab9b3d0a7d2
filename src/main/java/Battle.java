import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The play field. sprites[0] holds the enemies (kind 1 fighter, kind 2 gunship) and the harmless
 * blasts they leave (kind -1), sprites[1] the ship's shots, sprites[2] the enemies' shots and
 * sprites[4][0] the ship; group 3 is not used. The screen is 176 × 208, as GameView fixes it.
 */
class Battle {

    static final int WIDTH = 176;

    static final int HEIGHT = 208;

    Sprite[][] sprites = new Sprite[5][];

    // Scroll units, one a frame, from a stage's start to its end.
    int[] stageLengths = {896, 960, 1024, 1088};

    Image[] shipImages = new Image[3];

    Image[] enemyImages = new Image[2];

    Image shotImage;

    Image bulletImage;

    Image blastImage;

    int difficulty;

    int lives;

    int score;

    int experience;

    int weaponLevel = 1;

    boolean weaponUpgraded = false;

    int upgradeTicks;

    int playerX;

    int playerY;

    int startX;

    int startY;

    // The ship is down: set by a hit, cleared by respawn().
    boolean playerHit;

    boolean stageCleared;

    // After a respawn the ship flies in from its start point and cannot be hit meanwhile.
    boolean arriving;

    int arriveY;

    int hitTicks;

    int status;

    int targetIndex = -1;

    int targetTicks;

    int clearTicks = -1;

    int stageCounter;

    int scrollPosition;

    int scrollLength;

    /**
     * A battle made finished starts with no ship in play, as after its last hit.
     */
    public Battle(boolean finished) {
        playerHit = finished;
        int[] slots = {20, 30, 30, 0, 1};
        for (int group = 0; group < 5; group++) {
            sprites[group] = new Sprite[slots[group]];
            for (int i = 0; i < slots[group]; i++) {
                sprites[group][i] = new Sprite();
            }
        }
        for (int frame = 0; frame < 3; frame++) {
            shipImages[frame] = load("/obj/ship" + frame + ".png");
        }
        enemyImages[0] = load("/obj/fighter.png");
        enemyImages[1] = load("/obj/gunship.png");
        shotImage = load("/obj/shot.png");
        bulletImage = load("/obj/bullet.png");
        blastImage = load("/obj/blast.png");
    }

    static Image load(String path) {
        try {
            return Image.createImage(path);
        } catch (Exception e) {
            return null;
        }
    }

    public void setup(int level, int difficulty) {
        this.difficulty = difficulty;
        for (int group = 0; group < 3; group++) {
            for (int i = 0; i < sprites[group].length; i++) {
                sprites[group][i].live = false;
            }
        }
        Sprite ship = sprites[4][0];
        ship.live = true;
        ship.frame = 1;
        ship.health = 1;
        ship.maxHealth = 1;
        scrollPosition = 0;
        scrollLength = stageLengths[level - 1];
        stageCounter = 0;
        clearTicks = -1;
        targetIndex = -1;
        targetTicks = 0;
        status = 0;
    }

    /**
     * Puts a new object into a free slot of its group, or drops it when the group is full. a, b is
     * the point it heads for at its kind's speed; with -1, -1 the ship's shots go straight up and
     * everything else straight down.
     */
    public void addObject(int group, int kind, int x, int y, int a, int b) {
        Sprite[] slots = sprites[group];
        for (int i = 0; i < slots.length; i++) {
            Sprite s = slots[i];
            if (!s.live) {
                int speed = 0;
                s.health = 1;
                if (group == 1) {
                    s.image = shotImage;
                    speed = -64;
                } else if (group == 2) {
                    s.image = bulletImage;
                    speed = 16 + 4 * difficulty;
                } else if (kind == -1) {
                    s.image = blastImage;
                } else if (kind == 1) {
                    s.image = enemyImages[0];
                    speed = 16;
                    s.health = 1 + difficulty;
                } else {
                    s.image = enemyImages[1];
                    speed = 8;
                    s.health = 12 + 4 * difficulty;
                }
                s.live = true;
                s.kind = kind;
                s.maxHealth = s.health;
                s.ticks = 0;
                s.x = x << 3;
                s.y = y << 3;
                s.w = s.image.getWidth();
                s.h = s.image.getHeight();
                s.vx = 0;
                s.vy = speed;
                if (a != -1 || b != -1) {
                    int dx = a - x;
                    int dy = b - y;
                    int d = Math.max(1, Math.max(Math.abs(dx), Math.abs(dy)));
                    s.vx = dx * Math.abs(speed) / d;
                    s.vy = dy * Math.abs(speed) / d;
                }
                return;
            }
        }
    }

    /**
     * One frame: the stage scrolls on, the ship flies in or waits out a hit, and every object
     * moves. Enemies on screen above the ship fire at it, more often on harder settings.
     */
    public void update() {
        status = 0;
        stageCounter++;
        if (scrollPosition < scrollLength) {
            scrollPosition++;
        } else if (clearTicks == -1 && lives >= 0) {
            clearTicks = 0;
        }
        if (playerHit) {
            hitTicks++;
            if (hitTicks >= 20 && lives >= 0) {
                respawn();
            }
        }
        if (arriving) {
            arriveY -= 4;
            playerX = startX;
            playerY = arriveY;
            arriving = arriveY > HEIGHT - 40;
        }
        Sprite ship = sprites[4][0];
        ship.live = !playerHit;
        ship.x = playerX << 3;
        ship.y = playerY << 3;
        ship.w = shipImages[ship.frame].getWidth();
        ship.h = shipImages[ship.frame].getHeight();
        for (int group = 0; group < 3; group++) {
            for (int i = 0; i < sprites[group].length; i++) {
                Sprite s = sprites[group][i];
                if (!s.live) {
                    continue;
                }
                s.ticks++;
                s.x += s.vx;
                s.y += s.vy;
                int x = s.x >> 3;
                int y = s.y >> 3;
                if (s.kind == -1) {
                    s.live = s.ticks < 12;
                } else if (x < -40 || x > WIDTH + 40 || y < -40 || y > HEIGHT + 40) {
                    s.live = false;
                } else if (group == 0 && ship.live && y > 0 && y < playerY - 20
                        && s.ticks % ((s.kind == 1 ? 80 : 40) * 3 / (3 + difficulty)) == 0) {
                    addObject(2, 1, x, y, playerX, playerY);
                }
            }
        }
    }

    /**
     * Shots against enemies, then enemies and their shots against the ship, which can be hit
     * only while it is in play, has arrived and the stage is not yet cleared.
     */
    public void checkCollisions() {
        Sprite ship = sprites[4][0];
        boolean open = !playerHit && !arriving && !stageCleared;
        for (int i = 0; i < sprites[0].length; i++) {
            Sprite enemy = sprites[0][i];
            if (!enemy.live || enemy.kind == -1) {
                continue;
            }
            for (int j = 0; j < sprites[1].length && enemy.health > 0; j++) {
                Sprite shot = sprites[1][j];
                if (shot.live && touches(shot, enemy)) {
                    shot.live = false;
                    enemy.health--;
                    targetIndex = i;
                    targetTicks = 0;
                }
            }
            // The blast a destroyed enemy leaves may take over its slot, so nothing here looks at
            // the slot again.
            if (enemy.health <= 0) {
                destroy(enemy);
            } else if (open && touches(enemy, ship)) {
                hit();
                open = false;
            }
        }
        for (int i = 0; i < sprites[2].length && open; i++) {
            Sprite bullet = sprites[2][i];
            if (bullet.live && touches(bullet, ship)) {
                bullet.live = false;
                hit();
                open = false;
            }
        }
    }

    static boolean touches(Sprite a, Sprite b) {
        return Math.abs(a.x - b.x) >> 2 < a.w + b.w && Math.abs(a.y - b.y) >> 2 < a.h + b.h;
    }

    /**
     * A fighter is worth 1 point, a gunship 5, and each point 6 experience. A full bar
     * (weaponLevel × 63) raises the weapon level up to 5, where the bar stays full.
     */
    void destroy(Sprite enemy) {
        enemy.live = false;
        int points = enemy.kind == 1 ? 1 : 5;
        score += points;
        experience += points * 6;
        if (weaponLevel < 5 && experience >= weaponLevel * 63) {
            weaponLevel++;
            experience = 0;
            weaponUpgraded = true;
        } else if (experience > weaponLevel * 63) {
            experience = weaponLevel * 63;
        }
        addObject(0, -1, enemy.x >> 3, enemy.y >> 3, -1, -1);
    }

    void hit() {
        playerHit = true;
        hitTicks = 0;
        lives--;
        if (lives < 0) {
            status = 1;
        }
        addObject(0, -1, playerX, playerY, -1, -1);
    }

    /**
     * 1 on the frame on which a hit leaves no life, else 0.
     */
    public int getStatus() {
        return status;
    }

    public void respawn() {
        playerX = startX;
        playerY = startY;
        arriveY = startY;
        playerHit = false;
        arriving = true;
        hitTicks = 0;
    }

    public void draw(Graphics g) {
        for (int group = 0; group < 3; group++) {
            for (int i = 0; i < sprites[group].length; i++) {
                Sprite s = sprites[group][i];
                if (s.live) {
                    g.drawImage(s.image, s.x >> 3, s.y >> 3, Graphics.HCENTER | Graphics.VCENTER);
                }
            }
        }
        if (!playerHit) {
            g.drawImage(shipImages[sprites[4][0].frame], playerX, playerY, Graphics.HCENTER | Graphics.VCENTER);
        }
    }
}
