package com.selrenix.valocloud.drawer;

import android.content.Context;

/**
 * Базовый класс элементов списка левой выдвижной панели навигации
 */
public abstract class BaseDrawerItem {
    /**
     * Fixed at construction: false for FragmentInfo, true for ActionDrawerItem.
     */
    private boolean isActionItem;
    /**
     * String resource id, not text; callers resolve it through resources.
     */
    protected int title;
    /**
     * Drawable resource id, not an image object.
     */
    protected int image;

    /**
     * Базовый конструктор для элемента списка панели навигации
     *
     * @param isActionItem <b>false</b>, если Fragment, иначе <b>true</b>
     * @param title        заголовок (строковое значение)
     * @param image        изображение (drawable)
     */
    public BaseDrawerItem(boolean isActionItem, int title, int image) {
        this.isActionItem = isActionItem;
        this.title = title;
        this.image = image;
    }

    /**
     * @return <b>false</b>, если Fragment, иначе <b>true</b>
     */
    public boolean isActionItem() {
        return this.isActionItem;
    }

    /**
     * @return string-id заголовок элемента
     */
    public int getTitle() {
        return title;
    }

    /**
     * @return drawable-id изображения элемента
     */
    public int getImage() {
        return image;
    }

    /**
     * Выполнить присвоенное элементу действие
     */
    public abstract void execute(Context ctx);
}
