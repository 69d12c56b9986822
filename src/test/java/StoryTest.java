/*
 * Plays story mode end to end with key presses on the running app: from the level menu into stage
 * 5, through the cutscenes of stages 5 to 7, the boss and the two-part ending, to the story list.
 * Levels are shortened by damaging enemies and setting board counters directly, and the saved
 * record is checked last.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Story mode from the level menu through the cutscenes, the boss and the ending to the story list.
 */
public class StoryTest extends Harness
{
  @BeforeClass
  public static void startGame() throws Exception
  {
    start();
    toMainMenu();
  }

  @Test
  public void storyRunsFromTheLevelMenuToTheEnding() throws Exception
  {
    keys(DOWN, FIRE);
    assertEquals("the level menu", 9, PunApp.gameState);
    keys(UP, FIRE);
    assertEquals("the last item is stage 5", 5, game.stage);
    waitFor("the level to load", () -> game.board.isActive());
    assertTrue(Stage.cutscene);
    // DOWN scrolls the cutscene text one step, lowering scrollRange by one unless it is already at
    // 0.
    int below = TextPager.scrollRange;
    key(DOWN);
    assertEquals(Math.max(0, below - 1), Math.max(0, TextPager.scrollRange));
    key(SELECT);
    assertFalse(Stage.cutscene);
    killTwelve();
    assertEquals(6, game.stage);
    waitFor("stage 6", () -> game.board.isActive());
    assertTrue(Stage.cutscene);
    key(FIRE);
    killTwelve();
    assertEquals(7, game.stage);
    waitFor("stage 7", () -> game.board.isActive());
    key(FIRE);

    Enemy car = game.board.getFirstEnemy();
    // The slowed car is found before anything is killed, so its start x can be compared once the
    // boss is out.
    while (!car.slowed) {
      car = car.getNext();
    }
    int carX = car.pos.x;
    run(() -> {
      game.board.spawnsLeft = 1;
      for (Enemy e = game.board.getFirstEnemy(); e != null; e = e.getNext()) {
        e.takeDamage(100000);
      }
    });
    waitFor("the walking enemies down", () -> game.board.activeEnemies == 0);
    // One enemy left and a spawn timer at 0 bring the last spawn, the boss, at once.
    run(() -> { game.board.enemiesLeft = 1; game.board.spawnTimer = 0; });
    waitFor("the boss", () -> game.board.spawnsLeft == 0);
    Enemy boss = game.board.getFirstEnemy();
    while (boss.getKind() != 3) {
      boss = boss.getNext();
    }
    assertTrue("the car drives off", car.pos.x < carX);
    Enemy last = boss;
    // 1399 damage leaves the boss standing, so it has 1400 health; the score is set before the
    // final point so the record stores 2500.
    run(() -> last.takeDamage(1399));
    assertTrue("1400 health", ((CarSprite) boss).getState() < 4);
    game.score = 2500;
    run(() -> last.takeDamage(1));
    waitFor("the ending text", () -> game.stage == 8 && Stage.cutscene);
    run(() -> app.runner.hideNotify());
    assertEquals("a system pause in the ending does nothing", 8, PunApp.gameState);
    run(() -> app.runner.showNotify());
    key(FIRE);
    waitFor("the ending picture", () -> Stage.endingShown);
    key(FIRE);
    waitFor("the game over", () -> PunApp.gameState == 11);
    key(FIRE);
    assertEquals("the story list", 13, PunApp.gameState);
    // Index 6 of the stored record holds the score and 11 the stage reached.
    int[] record = prefs();
    assertEquals(2500, record[6]);
    assertEquals(8, record[11]);
    assertEquals(2, record[12]);
  }
}
