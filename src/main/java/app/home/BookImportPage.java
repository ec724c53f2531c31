/*
 * Import screen that lets the user pick text books from two importers, a book scan and a directory
 * browser, shown as ViewPager pages under a matching row of index tabs. items, the index bar
 * children and the pager pages share one order, so a tab's child index, a page position and an
 * items index all name the same importer. Selecting a page refreshes the tab highlight and the
 * buttons and reloads that importer. One shared ImportCallback filters which files the importers
 * may offer and refreshes the buttons when the selection changes. The import button passes the
 * current page's selected files to BookRepository.importBook.
 */
package app.home;

import androidx.annotation.NonNull;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.ui.core.ClickListener;
import app.ui.core.util.AppContext;
import app.ui.core.common.BookScanImporter;
import app.ui.core.common.DirectoryImporter;
import app.ui.core.common.ImportItem;
import app.ui.core.util.Logger;

import com.telritra.quickbrowser.R;
import com.telritra.quickbrowser.views.IndexView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class BookImportPage extends TabPage {

    /**
     * Importers in tab order, indexed by pager position in currentItem, so the adapter and the tab
     * bar must grow together through addItem.
     */
    public List<ImportItem>	items = new ArrayList<>();
    public ImportPageListener	pageListener;
    public ImportPagerAdapter	adapter;
    public LinearLayout		indexBar;

    public ViewPager 			pager;
    public TextView			selectButton;
    public TextView			importButton;

    @Override
    public void onCreate() {
        super.onCreate();

        setContentView(R.layout.book_import);

        initViews();
    }

    /**
     * Adding the item and its tab together keeps the list and the index bar children aligned; the
     * caller still has to notify the adapter afterwards.
     */
    private void addItem(ImportItem item, String tabName) {
        items.add(item);
        addTab(tabName);
    }

    private void addTab(String name) {
        IndexView indexView = new IndexView(getPageContext());

        indexView.setText(name);

        RelativeLayout layout = new RelativeLayout(getPageContext());
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        layout.addView(indexView, lp);

        // Zero width with weight 1 splits the bar equally among the tabs.
        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
        llp.weight = 1;
        indexBar.addView(layout, llp);

        layout.setOnClickListener(new ClickListener() {
            @Override
            public void onClicked(View v) {
                try {
                    // The tab's position among the bar's children is used as the page index; for
                    // example, clicking the second tab gives 1 and shows the directory importer.
                    int position = indexBar.indexOfChild(v);
                    if (position < 0 || position >= items.size()) {
                        Logger.warn("bad position: " + position);
                        return;
                    }

                    pager.setCurrentItem(position);
                } catch (Throwable e) {
                    Logger.error(e);
                }
            }
        });
    }

    /**
     * Assumes items is non-empty and the pager position is within it.
     */
    private ImportItem currentItem() {
        return this.items.get(pager.getCurrentItem());
    }

    private void importSelected() {
        try {
            // Each selected file of the visible importer is imported in turn; an exception stops
            // the loop and skips the reload.
            for (File file : this.currentItem().getSelectedFiles()) {
                BookRepository.getInstance().importBook(file);
            }

            // Reloads the current importer so its listing reflects the imports just made.
            this.currentItem().reload();
        } catch (Throwable e) {
            Logger.error(e);
        }
    }

    private void initViews() {

        pager = (ViewPager) findPageView(R.id.chooser_pager);

        pageListener = new ImportPageListener();
        pager.addOnPageChangeListener(pageListener);

        adapter = new ImportPagerAdapter();
        pager.setAdapter(adapter);

        indexBar = (LinearLayout) findPageView(R.id.index_container);

        // One callback instance is shared by both importers, so both use the same file filter and
        // both refresh the same buttons.
        ImportCallback callback = new ImportCallback();
        addItem(new BookScanImporter(getPageContext(), callback), getPageContext().getString(R.string.action_import_book_scan));
        addItem(new DirectoryImporter(getPageContext(), callback), getPageContext().getString(R.string.action_import_book_dir));

        // The adapter must be notified after items change so the pager recounts its pages.
        adapter.notifyDataSetChanged();

        // ViewPager does not report a selection for its initial page, so onPageSelected(0) is
        // posted to run later on the pager's thread. This gives the first importer its tab
        // highlight, button state and initial reload.
        final Runnable invoker = new Runnable() {
            @Override
            public void run() {
                pageListener.onPageSelected(0);
            }
        };

        pager.post(invoker);

        findPageView(R.id.btn_back).setOnClickListener(new ClickListener() {
            @Override
            public void onClicked(View v) {
                onBack();
            }
        });

        importButton = (TextView) findPageView(R.id.import_button);
        importButton.setOnClickListener(new ClickListener() {
            @Override
            public void onClicked(View v) {
                importSelected();
            }
        });

        selectButton = (TextView) findPageView(R.id.selection_button);
        selectButton.setOnClickListener(new ClickListener() {
            @Override
            public void onClicked(View v) {
                toggleSelectAll();
            }
        });
    }

    /**
     * Does nothing for importers that are not selectable; otherwise it flips between selecting all
     * and clearing all, then refreshes the buttons.
     */
    private void toggleSelectAll() {

        ImportItem item = this.currentItem();

        if (!item.isSelectable()) {
            return;
        }

        if (item.isAllSelected()) {
            item.unselectAll();
        } else {
            item.selectAll();
        }

        updateControls();
    }

    private void updateControls() {

        Logger.info("in");

        ImportItem item = this.currentItem();

        if (!item.isSelectable()) {
            // INVISIBLE rather than GONE keeps the button's space in the layout.
            selectButton.setVisibility(View.INVISIBLE);
        } else {
            if (item.isAllSelected()) {
                selectButton.setText(R.string.action_unselect_all);
            } else {
                selectButton.setText(R.string.action_select_all);
            }

            selectButton.setVisibility(View.VISIBLE);
        }


        // A count of zero or less disables import. For example, 3 selected files give the import
        // label followed by "(3)".
        int count = item.getSelectedCount();
        if (count <= 0) {
            importButton.setText(R.string.action_import_to_shelf);
            importButton.setEnabled(false);
        } else {
            importButton.setEnabled(true);
            importButton.setText(getPageContext().getString(R.string.action_import_to_shelf) + String.format("(%s)", count));
        }
    }

    /**
     * Marks as selected only the tab whose child index equals the pager position.
     */
    private void updateTabState() {
        for (int i = 0; i <  indexBar.getChildCount(); ++i) {
            indexBar.getChildAt(i).setSelected(i == pager.getCurrentItem());
        }
    }

    /**
     * Each ImportItem serves as its own page key and owns a single view, which is attached on
     * instantiate, detached on destroy, and reused afterwards.
     */
    public class ImportPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        @NonNull
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            ImportItem item = items.get(position);

            container.addView(item.getView());

            return item;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            try {
                ImportItem item = (ImportItem) object;
                container.removeView(item.getView());
            } catch (Throwable e) {
                Logger.error(e);
            }
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            // A page matches only the exact view instance its item returned.
            if (object instanceof ImportItem) {
                return ((ImportItem) object).getView() == view;
            }

            return false;
        }
    }

    public class ImportPageListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrollStateChanged(int state) {

        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        /**
         * Runs on every page change, and once for page 0 through the posted runnable; each
         * selection reloads that importer.
         */
        @Override
        public void onPageSelected(int position) {
            try {
                updateTabState();
                updateControls();

                ImportItem item = currentItem();
                item.reload();
            } catch (Throwable e) {
                Logger.error(e);
            }
        }
    }

    /**
     * Shared by both importers. onChanged keeps the buttons in step with the selection, and accept
     * decides which files an importer may offer.
     */
    public class ImportCallback implements ImportItem.ImportListener {
        @Override
        public void onChanged(ImportItem sender) {
            updateControls();
        }

        @Override
        public boolean accept(File file) {
            // Rejected in this order: missing files, files AppContext excludes, empty or
            // unlistable directories (list returning null), files whose extension is not ".txt"
            // ignoring case, and books BookRepository reports as already imported. A directory
            // with any entry is accepted without checking what it contains.
            if (!file.exists()) {
                return false;
            }

            if (AppContext.isExcluded(file)) {
                return false;
            }

            if (file.isDirectory()) {
                String[] files = file.list();
                return files != null && files.length > 0;
            }

            if (!AppContext.getExtension(file).equalsIgnoreCase(".txt")) {
                return false;
            }

            if (BookRepository.getInstance().isImported(file)) {
                return false;
            }

            return true;
        }
    }
}
