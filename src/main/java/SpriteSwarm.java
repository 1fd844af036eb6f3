/*
 * Runs a burst of five MovingSprite particles around an origin, counted down by a life value. The
 * constructor picks each particle's kind at random (0 or 1 for variant 0, 2 or 3 otherwise) and
 * gives it random deltas within the ranges. update advances every particle and, while life is
 * positive, sends finished ones back to the origin with a new direction chosen by spareA, which
 * setOrigin sets. render keeps drawing until life falls below -maxLife, so particles already in
 * flight can finish after respawning stops.
 */
import app.collections.MathUtil;
import app.font.CanvasPainter;

public class SpriteSwarm {

    int originX;
    int originY;
    int rangeX;
    int rangeY;
    public MovingSprite[] particles;
    public int life;
    public int maxLife;
    public int speed;

    public SpriteSwarm(int rangeX, int rangeY, int life, int variant) {
        if (variant == 0) {
            particles = new MovingSprite[5];
            for (int i2 = 0; i2 < particles.length; i2++) {
                if (MathUtil.randomInRange(1, 3) == 2) {
                    particles[i2] = new MovingSprite(0, variant);
                } else {
                    particles[i2] = new MovingSprite(1, variant);
                }
            }
        } else {
            particles = new MovingSprite[5];
            for (int i2 = 0; i2 < particles.length; i2++) {
                if (MathUtil.randomInRange(1, 3) == 2) {
                    particles[i2] = new MovingSprite(2, variant);
                } else {
                    particles[i2] = new MovingSprite(3, variant);
                }
            }
        }
        this.rangeX = rangeX;
        this.rangeY = rangeY;
        this.life = life;
        maxLife = life;
        for (int i2 = 0; i2 < particles.length; i2++) {
            particles[i2].dx = MathUtil.randomInRange(-rangeX, rangeX);
            particles[i2].dy = MathUtil.randomInRange(-rangeY, rangeY);
            // First runs last up to life / 5 steps, while respawned ones get up to maxLife / 3.
            particles[i2].stepsLeft = MathUtil.randomInRange(0, life / 5);
            particles[i2].flagUnused = MathUtil.randomInRange(1, 5);
        }
    }

    public void update() {
        for (int i1 = 0; i1 < particles.length; i1++) {
            // finished particles restart from the origin while life remains
            if (!particles[i1].advance()) {
                if (life > 0) {
                    particles[i1].posX = originX;
                    particles[i1].posY = originY;
                    // spareA picks the direction: -1 any, 0 dy up to 0, 1 dy from 0, 2 dx from 0,
                    // 3 dx up to 0; any other value keeps the old deltas.
                    if (particles[i1].spareA == -1) {
                        particles[i1].dx = MathUtil.randomInRange(-rangeX, rangeX);
                        particles[i1].dy = MathUtil.randomInRange(-rangeY, rangeY);
                    } else if (particles[i1].spareA == 0) {
                        particles[i1].dx = MathUtil.randomInRange(-rangeX, rangeX);
                        particles[i1].dy = MathUtil.randomInRange(-rangeY, 0);
                    } else if (particles[i1].spareA == 1) {
                        particles[i1].dx = MathUtil.randomInRange(-rangeX, rangeX);
                        particles[i1].dy = MathUtil.randomInRange(0, rangeY);
                    } else if (particles[i1].spareA == 2) {
                        particles[i1].dx = MathUtil.randomInRange(0, rangeX);
                        particles[i1].dy = MathUtil.randomInRange(-rangeY, rangeY);
                    } else if (particles[i1].spareA == 3) {
                        particles[i1].dx = MathUtil.randomInRange(-rangeX, 0);
                        particles[i1].dy = MathUtil.randomInRange(-rangeY, rangeY);
                    }
                    particles[i1].stepsLeft = MathUtil.randomInRange(0, maxLife / 3);
                    particles[i1].flagUnused = MathUtil.randomInRange(1, 3);
                }
            }
        }
        // life keeps falling below zero, which is what ends render.
        life--;
    }

    public void render(CanvasPainter painter) {
        // With maxLife 30, life is 30 - n after n updates, so drawing stops after the 61st update,
        // when life is -31.
        if (life < -maxLife) {
            return;
        }
        for (int i1 = 0; i1 < particles.length; i1++) {
            particles[i1].draw(painter);
        }
    }

    public void setOrigin(int originX, int originY, int speed) {
        for (int i1 = 0; i1 < particles.length; i1++) {
            // Particles move by the change in origin so they keep their offsets from it; on the
            // first call the old origin is 0, so each particle moves by the new origin.
            particles[i1].posX = particles[i1].posX - this.originX + originX;
            particles[i1].posY = particles[i1].posY - this.originY + originY;
            particles[i1].spareA = speed;
        }
        this.originX = originX;
        this.originY = originY;
        this.speed = speed;
    }

    /**
     * The r, g and b values are stored in spareB, spareC and spareD of every particle.
     */
    public void setColor(int r, int g, int b) {
        for (int i1 = 0; i1 < particles.length; i1++) {
            particles[i1].spareB = r;
            particles[i1].spareC = g;
            particles[i1].spareD = b;
        }
    }

    /**
     * Particles and the origin move together, so later respawns start from the moved origin.
     */
    public void translate(int dx, int dy) {
        for (int i = 0; i < particles.length; i++) {
            particles[i].posX = particles[i].posX + dx;
            particles[i].posY = particles[i].posY + dy;
        }
        originX += dx;
        originY += dy;
    }

    /**
     * Resetting both values restarts respawning and the drawing window that render uses.
     */
    public void setLife(int life) {
        this.life = life;
        maxLife = life;
    }
}
