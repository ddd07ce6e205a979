/*
 * Shows a fixed-size dialog that cannot be cancelled and pages through instruction images given as
 * URLs, with a page indicator, a Next button, and a Begin button on the last page. newInstance
 * stores the URLs in the arguments. onCreateDialog builds an untitled, full-screen-flagged window,
 * onCreateView wires the pager, indicator and buttons, and onActivityCreated sizes the window. The
 * Begin listener must be set through setOnBeginClickListener before the user taps Begin, because
 * Begin calls it directly.
 */
package jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.customview;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.R;

public class InstructionFragment extends DialogFragment {

    // インジケータなしのイメージ領域。
    private static final int IMG_WIDTH_DP = 287;

    private static final int IMG_HEIGHT_DP = 310;

    // インジケータ分の高さ。InstructionFragmentのレイアウトと整合性をとる。
    private static final int UNDERBAR_HEIGHT = 95;

    private static final String KEY_URL = "diaog_key_urls";

    private ViewPager mViewPager = null;

    /**
     * Called by Begin just before the dialog dismisses; it is null until setOnBeginClickListener
     * runs.
     */
    private View.OnClickListener beginClickListener = null;

    /**
     * 本ダイアログインスタンスの生成
     * @param urls イメージのURL
     * @return ダイアログインスタンス
     */
    public static InstructionFragment newInstance(String[] urls) {
        InstructionFragment f = new InstructionFragment();
        Bundle args = new Bundle();
        // URL
        args.putStringArray(KEY_URL, urls);
        f.setArguments(args);
        return f;
    }

    /**
     * ダイアログの見た目の初期化。
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.page_indicator, container);

        // Only present when the fragment was made through newInstance; otherwise getArguments is
        // null.
        String[] urls = getArguments().getStringArray(KEY_URL);

        InstructionFragmentAdapter mAdapter = new InstructionFragmentAdapter(getChildFragmentManager(), urls);
        final ViewPager mViewPager = (ViewPager)v.findViewById(R.id.pager);
        mViewPager.setAdapter(mAdapter);
        this.mViewPager = mViewPager;
        PageIndicator mIndicator = (PageIndicator)v.findViewById(R.id.indicator);
        mIndicator.setViewPager(mViewPager);

        final Button nextButton = (Button)v.findViewById(R.id.button_next);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // arrowScroll(FOCUS_RIGHT) moves the pager one page forward, the same as a swipe
                // to the left.
                mViewPager.arrowScroll(View.FOCUS_RIGHT);
            }
        });
        final Button beginButton = (Button)v.findViewById(R.id.button_begin);
        beginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                beginClickListener.onClick(v);
                dismiss();
            }
        });
        // Swaps Next for Begin on the last page. With 3 URLs, position 2 shows Begin and positions
        // 0 and 1 show Next. Before any page change, the visibility comes from the layout.
        mIndicator.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                if(position == mViewPager.getAdapter().getCount()-1) {
                    nextButton.setVisibility(View.GONE);
                    beginButton.setVisibility(View.VISIBLE);
                } else {
                    nextButton.setVisibility(View.VISIBLE);
                    beginButton.setVisibility(View.GONE);
                }
            }
        });

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Runs after onCreateDialog, so getDialog returns the dialog built there, and the window
        // can be sized now.
        super.onActivityCreated(savedInstanceState);

        Dialog dialog = getDialog();

        DisplayMetrics dm = getResources().getDisplayMetrics();

        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();

        // Converts dp to pixels. At density 2.0 the width is round(287*2)=574 and the height is
        // round((310+95)*2)=810.
        lp.width = Math.round(IMG_WIDTH_DP * dm.density);
        lp.height = Math.round((IMG_HEIGHT_DP + UNDERBAR_HEIGHT) * dm.density);

        dialog.getWindow().setAttributes(lp);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity());
        // requestFeature has to come before any content is set on the window, so it is done right
        // as the dialog is created.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Neither an outside touch nor cancel closes the dialog, so it closes through Begin's
        // dismiss.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Returning true consumes Back and Search so they cannot close the dialog; other
                // keys return false and get default handling.
                if ((keyCode == KeyEvent.KEYCODE_BACK) || (keyCode == KeyEvent.KEYCODE_SEARCH)) {
                    return true;
                } else {
                    return false;
                }
            }

        });

        return dialog;
    }

    /**
     * Must be called before the user taps Begin, since Begin invokes this listener without a null
     * check and then dismisses.
     */
    public void setOnBeginClickListener(View.OnClickListener listener) {
        this.beginClickListener = listener;
    }

}
