package dbg;
import app.ui.core.book.*;
import app.home.BookRepository;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DbgTest {
  @Test public void t() throws Exception {
    BookTabFixture f = new BookTabFixture();
    f.tab.openBook(BookRepository.getInstance().importBook(BookTabFixture.writeBook("Story.txt")));
    for (int i=0;i<50;i++){ BookTabFixture.idle(); Thread.sleep(10);}
    f.waitForPage();
    System.out.println("TEXT1 " + f.pageText().length() + " " + f.page().getPage());
    for (int i = 0; i < 30 && f.page().getPage().getChapterIndex() == 0; i++) { System.out.println("PAGE " + f.page().getPage() + " :: " + f.pageText().toString().replace("\n","|")); f.tap(300);}
    System.out.println("PAGE " + f.page().getPage() + " :: " + f.pageText().toString().replace("\n","|"));
    f.tap(10);
    System.out.println("BACK " + f.page().getPage() + " :: " + f.pageText().toString().replace("\n","|"));
    System.out.println("AFTER TAP");
    for (int i = 0; i < f.pager().getChildCount(); i++) { Object t = f.pager().getChildAt(i).getTag(); System.out.println("child " + i + " " + ((app.reader.page.PagerController.PageSlot) t).position + " page " + ((app.reader.page.PagerController.PageSlot) t).page); }
    System.out.println("PAGER " + f.pager() + " children " + f.pager().getChildCount() + " w " + f.pager().getWidth() + " cur " + f.pager().getCurrentItem());
  }
}
