/*
 * Wraps a BaseNode record as a bookmark entry, reading and writing the name, url, parent and
 * node_type keys through the base's get and put methods. The parent is held twice: as the stored
 * parent id and as a cached BookmarkNode, which getParentNode fetches lazily from BookmarkManager.
 * setParentId drops a cached node that no longer matches, and syncParentId writes the cached
 * node's id back when the two differ. A node_type of 1 is a site, 2 is a folder, and 0 means
 * unset.
 */
package app.bookmark;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import app.ui.core.model.base.BaseNode;
import app.ui.core.util.AppContext;
import app.ui.core.util.Logger;
import app.ui.core.util.StringUtil;

import com.telritra.quickbrowser.R;

public class BookmarkNode extends BaseNode {
  /**
   * May be null while a parent id is stored, until getParentNode resolves it.
   */
  public BookmarkNode parentNode;

  public BookmarkNode() {
    super();
  }

  public BookmarkNode(long id) {
    super(id);
  }

  public String getName() {
    return getString("name", null);
  }

  /**
   * A null or empty name is rejected and the previous name is kept.
   */
  public void setName(String name) {
    if (!StringUtil.isNotEmpty(name)) {
      Logger.warn("bad value");
      return;
    }

    put("name", name);
  }

  /**
   * Compares ids only, so different objects loaded for the same record count as the same node.
   */
  public boolean isSameNode(BookmarkNode node) {
    if (null == node) {
      return false;
    }

    return getId() == node.getId();
  }

  /**
   * An id of zero or less means no parent and returns null without a lookup. A null lookup result
   * is not cached, so the next call looks it up again.
   */
  public BookmarkNode getParentNode() {
    if (null == this.parentNode) {
      long parentId = getParentId();
      if (parentId <= 0) {
        return null;
      }

      this.parentNode = BookmarkManager.getInstance().getNode(parentId);
    }

    return this.parentNode;
  }

  public void setParentNode(BookmarkNode parent) {
    this.parentNode = parent;
  }

  public long getParentId() {
    return getLong("parent", 0L);
  }

  /**
   * Writes the id first, then drops the cached node only when it points to a different id, so
   * calling setParentNode and then setParentId with the same id keeps the cache.
   */
  public void setParentId(long parentId) {
    put("parent", parentId);

    if (null != this.parentNode) {
      if (this.parentNode.getId() != parentId) {
        // invalid parent node

        this.parentNode = null;
      }
    }
  }

  public int getNodeType() {
    return getInt("node_type", 0);
  }

  public String getUrl() {
    return getString("url", null);
  }

  /**
   * @return true: 已经读取过 type 值
   * false: 没读取过 type 值
   */
  public boolean hasNodeType() {
    return getNodeType() > 0;
  }

  public boolean isSite() {
    return getNodeType() == 1;
  }

  public boolean isFolder() {
    return getNodeType() == 2;
  }

  /**
   * 有 type 值，且不是文件夹
   */
  public boolean isItem() {
    // True for sites and for any other positive type except 2.
    return hasNodeType() && !this.isFolder();
  }

  /**
   * Gives the folder icon for type 2, the globe icon for type 1, and the cancel icon for anything
   * else, including an unset 0.
   */
  public Drawable getIcon() {
    Context context = AppContext.getContext();
    return this.isFolder() ?
      context.getResources().getDrawable(R.drawable.ic_folder) :
      (this.isSite() ?
        context.getResources().getDrawable(R.drawable.ic_global) :
        context.getResources().getDrawable(R.drawable.ic_cancel));
  }

  /**
   * 父节点的 id 与保存的 parent 值不一致时，更新 parent 值
   */
  public void syncParentId() {
    // Acts only when a node is cached and its id is positive. Example: stored 3 and cached node id
    // 7 lead to setParentId(7), which keeps the cache because the ids now match.
    if (null != this.parentNode) {
      long storedParentId = getParentId();

      long cachedParentId = this.parentNode.getId();
      if (cachedParentId > 0) {
        if (cachedParentId != storedParentId) {
          Logger.debug(
            String.format(
              "updateView parent id: %s -> %s",
              storedParentId,
              cachedParentId
            )
          );

          setParentId(cachedParentId);
        }
      }
    }
  }

}
