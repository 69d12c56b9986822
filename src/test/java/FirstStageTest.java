/*
 * Starts the game once for the class and reaches the main menu, then picks the level menu's first
 * item and checks that stage 0 loads, its cutscene ends on a key, an enemy walks, and killing the
 * enemies moves the game on to stage 1.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Story from the level menu's first item: stage 0 loads and plays, then stage 1 follows.
 */
public class FirstStageTest extends Harness
{
  @BeforeClass
  public static void startGame() throws Exception
  {
    start();
    toMainMenu();
  }

  @Test
  public void theFirstItemPlaysStageZeroThenStageOne() throws Exception
  {
    keys(DOWN, FIRE, FIRE);
    assertEquals("the first item is stage 0", 0, game.stage);
    waitFor("the level to load", () -> game.board.isActive());
    assertTrue(Stage.cutscene);
    key(FIRE);
    assertFalse(Stage.cutscene);
    run(() -> game.board.spawnTimer = 0);
    waitFor("an enemy", () -> RulesTest.walking(game.board).size() > 0);
    CarSprite car = RulesTest.walking(game.board).get(0);
    // The position is copied first because the lambda needs effectively final locals to compare
    // with the live position.
    int x = car.pos.x, y = car.pos.y;
    waitFor("it to walk in", () -> car.pos.x != x || car.pos.y != y);
    killTwelve();
    assertEquals(1, game.stage);
    waitFor("stage 1", () -> game.board.isActive());
  }
}
