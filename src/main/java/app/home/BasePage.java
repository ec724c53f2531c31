/*
 * Base for a page that lives inside a host screen. Each page owns a FrameLayout container built in
 * the constructor and filled through loadContent. Context lookups, navigation, tab switches and
 * book opening are forwarded to its PageHost. The host supplies the Context, so it must already
 * work when the page is constructed. Subclasses provide the title, onShow/onHide hooks and
 * optional back handling.
 */
package app.home;

import androidx.annotation.NonNull;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import app.ui.core.util.Logger;
import app.ui.core.common.page.PageArgs;
import app.ui.core.common.page.PageScreen;
import app.ui.core.home.model.Book;

public abstract class BasePage {

	public static interface PageHost {
		Context getContext();

		void showPage();

		void startPage(Class<? extends PageScreen> screenClz, PageArgs args, int requestCode);

		void openBook(Book book);

		void openBookTop(Book book);
	}

	public PageHost	        					host;
	public FrameLayout								        container;

	public BasePage(@NonNull PageHost host) {
		this.host = host;

		// loadContent runs here, inside the superclass constructor, before any subclass field
		// initializer or constructor body runs. A subclass field with an initializer would
		// overwrite whatever loadContent stored in it.
		this.initContainer();
	}

	private void initContainer() {
		try {
			container = new FrameLayout(getContext());

			// An exception while building the content is logged and swallowed, so the page still
			// exists with whatever was added to the container before the failure.
			this.loadContent();
		} catch (Throwable e) {
			Logger.error(e);
		}
	}

	public View getView() {
		return container;
	}

	public abstract String title();

	public abstract void loadContent();

	public void requestTabSwitch() {
		host.showPage();
	}

	public abstract void onShow();

	public abstract void onHide();

	public Context getContext() {
		return host.getContext();
	}

	public String getString(int id) {
		return this.getContext().getString(id);
	}

	@SuppressWarnings("unchecked")
	public <T extends View> T findView(int id) {
		return (T) (container.findViewById(id));
	}

	public void inflateLayout(int resId) {
		LayoutInflater inflater = LayoutInflater.from(getContext());
		// With a null root, the layout's own root layout attributes are not applied, and the
		// container's default parameters are used when the view is added.
		addChildView(inflater.inflate(resId, null));
	}

	public void addChildView(View view) {
		container.addView(view);
	}

	public void startPage(Class<? extends PageScreen> screenClz, PageArgs args, int requestCode) {
		host.startPage(screenClz, args, requestCode);
	}

	/**
	 * By default the page does not consume back presses, so the host handles them.
	 */
	public boolean handleBack() {
		return false;
	}

	public void openBook(Book book) {
		host.openBook(book);
	}

	public void openBookTop(Book book) {
		host.openBookTop(book);
	}
}
