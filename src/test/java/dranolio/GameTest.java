package dranolio;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;

/**
 * Starts dranolio.MainClass in MicroEmulator's headless host, skips the splash with a key and
 * waits for the menu; then plays through DranolioGame's own key handling and game loop.
 */
public abstract class GameTest {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    static final int JUMP = '5', ACTION = '0';

    GameHarness harness;
    DranolioGame game;

    @Before
    public void boot() throws Exception {
        harness = new GameHarness("dranolio.MainClass");
        harness.start();
        toMenu();
    }

    @After
    public void shutDown() throws Exception {
        harness.stop();
    }

    /** Starts the MIDlet again on the same record store, as in a new VM, and waits for the main menu. */
    void restart() throws Exception {
        harness.stop();
        DranolioGame.localeAuto = 1;
        harness.start();
        toMenu();
        waitMenu(0);
    }

    /** Skips the splash with a key and waits for the loading screen to give way to the menu. */
    void toMenu() throws Exception {
        game = (DranolioGame) harness.current();
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                if (screen() == 6 && DranolioGame.tickCounter > 4) {
                    tap(JUMP);
                }
                return screen() == 1;
            }
        });
    }

    int screen() throws Exception {
        return ((Number) field(game, "screenState")).intValue();
    }

    static Object field(Object owner, String name) throws Exception {
        Field f = (owner instanceof Class ? (Class<?>) owner : owner.getClass()).getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner instanceof Class ? null : owner);
    }

    int number(String name) throws Exception {
        return ((Number) field(game, name)).intValue();
    }

    /** Presses a key until the game has taken it, then releases it (a release in play clears it). */
    void tap(int key) throws Exception {
        harness.press(key);
        harness.sync();
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return number("keyCode") == 0;
            }
        });
        harness.release(key);
        harness.sync();
    }

    void waitScreen(final int state) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return screen() == state;
            }
        });
    }

    /** Waits until the menu is shown and built (a tick after the change). */
    void waitMenu(final int id) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return screen() == 1 && number("menuId") == id && DranolioGame.tickCounter > 0;
            }
        });
    }

    /** Waits up to 30 seconds of game time for the condition. */
    void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            assertTrue("timed out in room " + DranolioGame.levelId + " at cell " + DranolioGame.playerX / 896 + ","
                    + DranolioGame.playerY / 896 + " mode " + DranolioGame.gameMode + " message " + DranolioGame.messageId
                    + " screen " + screen() + " paused " + DranolioGame.paused + " key " + number("keyCode"),
                    System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** Lets the game loop run the given number of ticks. */
    void ticks(int count) throws Exception {
        final int until = DranolioGame.tickCounter + count;
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return DranolioGame.tickCounter >= until;
            }
        });
    }

    /** Picks a menu entry with RIGHT and chooses it with SELECT. */
    void choose(final int entry) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                if (number("menuSelection") != entry) {
                    tap(RIGHT);
                }
                return number("menuSelection") == entry;
            }
        });
        tap(SELECT);
    }

    /** From the first start's options menu or the main menu, starts a new game in room 32. */
    void newGame() throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return screen() == 1 && DranolioGame.tickCounter > 1;
            }
        });
        if (number("menuId") == 1) {
            choose(2);
            waitFor(new Callable<Boolean>() {
                public Boolean call() throws Exception {
                    return number("menuId") == 0 && DranolioGame.tickCounter > 1;
                }
            });
        }
        choose(4);
        waitInRoom(32);
    }

    void waitInRoom(final int room) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return screen() == 4 && DranolioGame.levelId == room && DranolioGame.gameMode == 7
                        && DranolioGame.messageId == 127;
            }
        });
    }

    /** Sends the player to a room's entry the way a door does, and waits for the room. */
    void enter(int room, int entry) throws Exception {
        synchronized (game) {
            DranolioGame.targetLevel = (short) room;
            DranolioGame.targetPos = (short) entry;
            DranolioGame.levelId = 32767;
        }
        waitInRoom(room);
    }

    /** Holds a direction key until the player's cell column (x) or row (y) is reached. */
    void walk(int key, final int cell) throws Exception {
        final boolean alongX = key == LEFT || key == RIGHT;
        harness.press(key);
        try {
            waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    return (alongX ? DranolioGame.playerX : DranolioGame.playerY) / 896 == cell;
                }
            });
        } finally {
            harness.release(key);
        }
        ticks(2);
    }

    /** Holds a direction key for the given number of ticks. */
    void hold(int key, int count) throws Exception {
        harness.press(key);
        try {
            ticks(count);
        } finally {
            harness.release(key);
        }
        ticks(2);
    }

    /** Holds a direction key until a door or exit has taken the player into the room. */
    void through(int key, final int room) throws Exception {
        harness.press(key);
        try {
            waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    return DranolioGame.levelId == room;
                }
            });
        } finally {
            harness.release(key);
        }
        waitInRoom(room);
    }

    /** Presses the action key and lets the game run two ticks. */
    void act() throws Exception {
        tap(ACTION);
        ticks(2);
    }

    static int cellHeight(int col, int row) {
        return DranolioGame.tileData[(row * 16 + col) * 5];
    }

    /** Waits until an actor walking along x is three tiles or more from the column and moving away. */
    void waitClear(final int actor, final int column) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                Walker a = DranolioGame.actors[actor];
                int col = a.tile % 8;
                return Math.abs(col - column) >= 3 && (a.direction == 1 ? col < column : col > column);
            }
        });
    }
}
