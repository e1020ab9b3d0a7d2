import javax.microedition.lcdui.Image;

/**
 * One object of the play field. Its centre and speed are kept in eighths of a pixel.
 */
class Sprite {

    boolean live = false;

    int kind;

    int x;

    int y;

    int vx;

    int vy;

    int w;

    int h;

    int frame = 1;

    int health;

    int maxHealth;

    int ticks;

    Image image;
}
