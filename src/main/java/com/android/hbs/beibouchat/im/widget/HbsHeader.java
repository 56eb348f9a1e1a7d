/*
 * Title bar with left, title and right slots, configured by one bit-packed style int. create() or
 * refresh() first asks a TitleCreator to fill a TitleObjects. The header then decodes each nibble
 * of the style to pick which view in each slot is shown and with what content, and finally passes
 * itself back through getTitle. Clicks on the slot views go first to the per-configuration
 * listener carried in TitleObjects. Only if that listener returns false do they reach the listener
 * set with setOnHeaderButtonClickListener. Each view is tagged with its slot id so listeners can
 * tell the slots apart.
 */
package com.android.hbs.beibouchat.im.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.hbs.beidouchat.im.R;

public class HbsHeader extends RelativeLayout implements View.OnClickListener {
    /**
     * These are stored as view tags, so an OnChildClickedListener can read getTag() to learn the
     * slot. Both left views share LEFT_ID and both right views share RIGHT_ID.
     */
    public static final int LEFT_ID = 0;
    public static final int TITLE_ID = 1;
    public static final int RIGHT_ID = 3;
    /**
     * When the 0xf0000 nibble of the style equals this value, refresh hides the title whatever the
     * title style is.
     */
    public static final int QIAN_NONE = 0x10000;
    // left type
    public static final int LEFT_NONE = 0x1;
    public static final int LEFT_TEXT = 0x2;
    public static final int LEFT_IMAGE = 0x4;
    public static final int LEFT_BACK = 0x8;

    // title type
    public static final int TITLE_LOGO = 0x10;
    public static final int TITLE_STRING = 0x20;
    public static final int TITLE_BTN = 0x40;
    public static final int TITLE_SCROLL_BTN = 0x80;

    // more
    public static final int MORE_NONE = 0x100;
    public static final int MORE_POP_MENU = 0x200;
    public static final int MORE_IMAGE = 0x800;
    public static final int MORE_TEXT = 0x400;

    public static final int RIGHT_NONE = 0x1000;
    public static final int RIGHT_IMAGE = 0x2000;
    public static final int RIGHT_TEXT = 0x4000;
    //some functions decided by outside
    public static final int DECISION_NONE = 0x20000;

    ImageButton mLeftImg;

    TextView mLeftTxv;

    TextView mTitle;

    ImageButton mRightImg;

    TextView mRightTxv;

    Context mContext;

    AttributeSet mAttrs;

    int mLeftStyle;
    int mRightStyle;

    int mTitleStyle;

    String mLeftText;

    Drawable mLeftBackDrawable;

    Drawable mLeftDrawable;

    String mRightText;
    Drawable mClearDrawable;

    Drawable mRightDrawable;

    String mTitleText;

    Drawable mLogoDrawable;
    Drawable sBtnBGComplete;

    String mMoreText;

    OnChildClickedListener mListener;
    OnChildClickedListener mSubListener;

    private TitleObjects obj = null;
    /**
     * Copied from TitleObjects only when the title style is TITLE_BTN; other styles leave the
     * previous value in place.
     */
    boolean isTitleChangedAuto;

    @SuppressLint("NewApi")
    public HbsHeader(Context context, AttributeSet attrs) {

        super(context, attrs);

        LayoutInflater.from(context).inflate(R.layout.ui_custom_header, this);

        mLeftImg = (ImageButton) findViewById(R.id.head_left_img);
        mLeftTxv = (TextView) findViewById(R.id.head_left_txv);
        mTitle = (TextView) findViewById(R.id.head_title);
        mRightImg = (ImageButton) findViewById(R.id.head_right_img);
        mRightTxv = (TextView) findViewById(R.id.head_right_txv);
        mLeftImg.setTag(Integer.valueOf(LEFT_ID));
        mLeftTxv.setTag(Integer.valueOf(LEFT_ID));
        mTitle.setTag(Integer.valueOf(TITLE_ID));
        mRightImg.setTag(Integer.valueOf(RIGHT_ID));
        mRightTxv.setTag(Integer.valueOf(RIGHT_ID));
        mLeftImg.setOnClickListener(this);
        mLeftTxv.setOnClickListener(this);
        mRightImg.setOnClickListener(this);
        mRightTxv.setOnClickListener(this);
        // The left-slot drawables are fixed here at construction, while refresh takes the right
        // image from TitleObjects.mRightDrawable instead.
        mLeftBackDrawable = getResources().getDrawable(R.drawable.head_back_arrow);
        mLeftText = "返回";
        mLeftDrawable = getResources().getDrawable(R.drawable.head_icon_menu);
        sBtnBGComplete = getResources().getDrawable(R.drawable.button_bg_1);
        mClearDrawable = getResources().getDrawable(R.drawable.icon_del_all);
        mRightDrawable = getResources().getDrawable(R.drawable.head_icon_search);
        mContext = context;
        mAttrs = attrs;
    }

    public void setRightImgVisibility(int val) {
        mRightImg.setVisibility(val);
    }

    public ImageButton getRightImg() {
        return mRightImg;
    }

    @Override
    public void onClick(View v) {
        // The per-configuration listener gets the first chance at the click; returning true stops
        // mListener from seeing it.
        boolean isSub = false;
        if (mSubListener != null) {
            isSub = mSubListener.OnChildClick(v);
        }
        if (mListener != null && !isSub) {
            mListener.OnChildClick(v);
        }
    }

    public TitleObjects getTitleObj() {
        return obj;
    }

    public void create(Context context, TitleCreator creator) {
        // Always starts from a fresh TitleObjects. refresh on its own keeps the existing object,
        // so fields an earlier creator set persist unless the new creator overwrites them.
        obj = new TitleObjects();
        refresh(context, creator, false);
    }

    public void refresh(Context context, TitleCreator creator, boolean hasEditText) {
        if (obj == null) {
            obj = new TitleObjects();
        }
        // The creator must fill obj before any style is decoded, because every switch below reads
        // obj.style.
        creator.createTitleObj(context, obj);
        mLeftStyle = obj.style & 0xf;
        switch (mLeftStyle) {
            case LEFT_BACK:
                mLeftTxv.setVisibility(View.GONE);
                mLeftImg.setVisibility(View.VISIBLE);
                mLeftImg.setImageDrawable(mLeftBackDrawable);
                break;
            case LEFT_IMAGE:
                mLeftTxv.setVisibility(View.GONE);
                mLeftImg.setVisibility(VISIBLE);
                mLeftImg.setImageDrawable(mLeftDrawable);
                break;
            case LEFT_TEXT:
                mLeftImg.setVisibility(View.GONE);
                mLeftTxv.setVisibility(VISIBLE);
                mLeftTxv.setText(obj.mLeftStr);
                break;
            // Covers LEFT_NONE, a zero nibble and combined flags: both left views are hidden.
            default:
                mLeftTxv.setVisibility(View.GONE);
                mLeftImg.setVisibility(View.GONE);
        }
        mTitleStyle = obj.style & 0xf0;
        switch (mTitleStyle) {
            case TITLE_STRING:
                mTitle.setVisibility(View.VISIBLE);
                mTitle.setText(obj.mTitle);
                break;
            case TITLE_BTN:
                mTitle.setVisibility(View.VISIBLE);
                mTitle.setText(obj.mTitle);
                isTitleChangedAuto = obj.isTitleChangedAuto;
                // The title gets this header as its click listener only for TITLE_BTN, and a later
                // refresh with another style does not detach it.
                mTitle.setOnClickListener(this);
                break;
            default:
                // For any other title style the title is made visible but its text is left
                // unchanged, so text from an earlier refresh or setTitle stays.
                mTitle.setVisibility(View.VISIBLE);
                break;
        }
        mRightStyle = obj.style & 0xf000;
        switch (mRightStyle) {
            case RIGHT_IMAGE:
                mRightTxv.setVisibility(View.GONE);
                mRightImg.setVisibility(VISIBLE);
                mRightImg.setImageDrawable(obj.mRightDrawable);
                break;
            case RIGHT_TEXT:
                mRightImg.setVisibility(View.GONE);
                mRightTxv.setVisibility(VISIBLE);
                mRightTxv.setText(obj.mRightStr);
                break;
            default:
                mRightTxv.setVisibility(View.GONE);
                mRightImg.setVisibility(View.GONE);
        }
        // Checked after the title switch so that it overrides the visibility chosen there.
        if ((obj.style & 0xf0000) == QIAN_NONE) {
            mTitle.setVisibility(View.GONE);
        }
        // Replaced on every refresh, including with null, which routes all clicks straight to
        // mListener.
        mSubListener = obj.mListener;
        // Called last so the creator sees the header fully configured and can adjust it further.
        creator.getTitle(this);
    }

    public void setOnHeaderButtonClickListener(OnChildClickedListener listener) {
        mListener = listener;
    }

    public static class TitleObjects {
        public int style;

        public String mLeftStr = null;
        public String mRightStr = null;
        public Drawable mRightDrawable = null;

        public Drawable mTitleDrawable;
        public String mTitle;

        public String mMoreStr = null;

        public AdapterView.OnItemClickListener mGridListener = null;

        public OnChildClickedListener mListener = null;
        public boolean isTitleChangedAuto = false;
        public boolean mHasRong = false;
    }

    public interface OnChildClickedListener {
        public boolean OnChildClick(View v);
    }

    public interface TitleCreator {
        public void createTitleObj(Context context, TitleObjects obj);

        public void getTitle(HbsHeader header);
    }

    public void setTitle(int resid) {
        mTitle.setText(resid);
    }

    public void setTitle(String str) {
        mTitle.setText(str);
    }
}
