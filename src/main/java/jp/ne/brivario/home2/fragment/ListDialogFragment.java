/*
 * Shows a list of strings with up to two buttons and forwards taps to a single caller-supplied
 * listener. The caller sets the title, items and button labels, one by one or through
 * setDialogText, before the view is created. onCreateView builds an adapter, copies the items into
 * it with reload, and wires up the list and buttons. Calling reload after the item list has
 * changed refreshes the rows shown.
 */
package jp.ne.brivario.home2.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import jp.ne.brivario.home2.R;

public class ListDialogFragment extends BaseDialogFragment {
    /**
     * Callback for list item taps and both buttons. onClickItem receives the list view's arguments
     * unchanged.
     */
    public static interface OnClickListener {
        public abstract void onClickPositive();

        public abstract void onClickNegative();

        public abstract void onClickItem(AdapterView<?> parent, View convertView, int position, long id);
    }

    private String mPositiveButtonTitle = "";
    private String mNegativeButtonTitle = "";
    private List<String> mItemList = null;
    private OnClickListener mClickListener = null;
    private ArrayAdapter<String> mAdapter = null;

    public void setPositiveButtonTitle(String pTitle) {
        mPositiveButtonTitle = pTitle;
    }

    public void setNegativeButtonTitle(String pTitle) {
        mNegativeButtonTitle = pTitle;
    }

    public void setItemList(List<String> pItemList) {
        mItemList = pItemList;
    }

    public void setClickListener(OnClickListener pListener) {
        mClickListener = pListener;
    }

    @Override
    public View onCreateView(LayoutInflater pInflater, ViewGroup pViewGroup, Bundle pSavedInstanceState) {
        // Called first only for its side effect of putting the title into the dialog's title bar;
        // its return value is not used.
        super.onCreateView(pInflater, pViewGroup, pSavedInstanceState);

        // The adapter keeps its own list, filled by reload(), so reloading never empties the
        // caller's list; a dialog re-created by the framework starts empty until its list is set.
        mAdapter = new ArrayAdapter<String>(getActivity(), R.layout.item_list, new ArrayList<String>());
        reload();

        View view = pInflater.inflate(R.layout.list_dialog_fragment, null);

        //リストビューを取得
        ListView list = (ListView) view.findViewById(android.R.id.list);

        list.setAdapter(mAdapter);

        // mClickListener is read when the tap happens, so a listener set after the view is built
        // still receives events.
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                if (mClickListener != null) {
                    mClickListener.onClickItem(parent, view, position, id);
                }
            }
        });

        Button okButton = (Button) view.findViewById(R.id.positive_button);
        // A null or empty positive label hides that button entirely. The negative button below is
        // always shown, even when its label is empty.
        if (mPositiveButtonTitle == null || mPositiveButtonTitle.equals("")) {
            okButton.setVisibility(View.GONE);
        } else {
            okButton.setText(mPositiveButtonTitle);
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mClickListener != null) {
                        mClickListener.onClickPositive();
                    }
                }
            });
        }

        Button cancelButton = (Button) view.findViewById(R.id.negative_button);
        cancelButton.setText(mNegativeButtonTitle);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mClickListener != null) {
                    mClickListener.onClickNegative();
                }
            }
        });

        return view;
    }

    /**
     * Sets all the dialog texts at once. Like the single setters, the values take effect at the
     * next onCreateView, except that a new item list can be shown at once by calling reload.
     */
    public void setDialogText(String pTitle, List<String> pItemList, String pPositive, String pNegative) {
        setTitle(pTitle);
        mItemList = pItemList;
        mPositiveButtonTitle = pPositive;
        mNegativeButtonTitle = pNegative;
    }

    public void reload() {
        // Before onCreateView there is no adapter, so this does nothing, and the items are copied
        // later when the view is built. A null item list leaves the list empty.
        if (mAdapter != null) {
            mAdapter.clear();
            if( mItemList != null ) {
                for (String str : mItemList) {
                    mAdapter.add(str);
                }
            }
            mAdapter.notifyDataSetChanged();
        }
    }
}
