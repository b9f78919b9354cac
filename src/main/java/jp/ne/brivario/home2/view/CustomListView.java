/*
 * A ListView subclass that adds no behaviour. Its three constructors pass straight through to
 * ListView, so it can be built in code or inflated from layout XML, with or without a default
 * style attribute.
 */
package jp.ne.brivario.home2.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * 通話履歴用のリストビュー。
 * activity_tel_history holds two of these (all and missed calls); it behaves as a plain ListView.
 */
public class CustomListView extends ListView {

    public CustomListView(Context context) {
        super(context);
    }

    public CustomListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
