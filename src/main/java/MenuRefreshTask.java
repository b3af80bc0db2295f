/*
 * A timer task that asks MenuScreen to refresh the given menu each time it runs.
 */
import java.util.TimerTask;

final class MenuRefreshTask extends TimerTask {
  private final MenuScreen menu;
  
  MenuRefreshTask(MenuScreen menu){
    this.menu = menu;
  }
  
  public final void run() {
	MenuScreen.refresh(menu);
  }
}
