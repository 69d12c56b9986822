/**
 * The pictures, strings and sound shared by the menus and the play.
 */
public class ImagePool extends AssetLoader
{
  public ImagePool()
  {
    // The sixteen paths are loaded by loadNext in array order, so a getEntry index is a position
    // in this list; the fifty-two strings are read only by index through getString, so the empty
    // and repeated entries must keep their places.
    super(new String[] {
      "/res/mark.png", "/res/flash.png", "/res/enemyA.png", "/res/enemyB.png",
      "/res/enemyC.png", "/res/heart.png", "/res/arrows.png", "/res/impact1.png",
      "/res/impact2.png", "/res/dot1.png", "/res/dot2.png", "/res/dot3.png",
      "/res/weapon1.png", "/res/weapon2.png", "/res/weapon3.png", "/res/pickup.png" },
      new String[] {
      "新游戏", "故事模式", "高分榜", "设置", "帮助", "退出", "继续游戏", "返回主菜单",
      "清除记录", "关于", "", "返回", "返回", "奖励", "街机奖励", "故事奖励",
      "", "", "", "记录已清除", "游戏结束", "你的得分:", "左右键切换", "街机模式高分",
      "故事模式高分", "左右键看街机模式", "左右键看故事模式", "帮助", "帮助", "关于", "关于", "第一关",
      "第二关", "第三关", "第四关", "第五关", "第六关", "第七关", "第八关", "结局",
      "第一关", "第二关", "第三关", "第四关", "第五关", "第六关", "第七关", "第八关",
      "结局", "声音开/关", "声音已打开", "声音已关闭" });
  }

  /**
   * There is only one sound, at index 0, and this initializer runs after the AssetLoader
   * constructor returns.
   */
  private ResourcePath[] sounds = { new ResourcePath("/res/shot.mid") };

  public ResourcePath getSound(int index)
  {
    return this.sounds[index];
  }
}
