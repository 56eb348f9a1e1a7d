/*
 * Wraps an inflated layout holding an EditText and a clear ImageButton inside this LinearLayout. A
 * text watcher shows the button while the field has text and hides it when the field is empty.
 * Tapping the button hides it and empties the field. The IME Done action, or an Enter key event,
 * is turned into a call on the optional YLEditorActionListener. The constructor must look up both
 * child views before init() attaches listeners to them.
 */
package com.android.hbs.beibouchat.im.widget;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.hbs.beidouchat.im.R;

public class DeleteEditText extends LinearLayout {
	
	public DeleteEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Inflating with a null root means the layout's own root layout params are not applied;
		// addView then attaches the view with this LinearLayout's default params.
		View delEditText = LayoutInflater.from(context).inflate(R.layout.bd_delete_edittext, null);
		et = (EditText) delEditText.findViewById(R.id.editText1);
		btn = (ImageButton) delEditText.findViewById(R.id.ImageViewButton1);
		addView(delEditText);
		// Must run after et and btn are assigned, because init() registers listeners directly on
		// both views.
		init();
	}
	
	EditText et;
	ImageButton btn;
	
	protected void showImageButton() {
		if(!btn.isShown()){
			btn.setVisibility(View.VISIBLE);
		}
	}
	
	private void init(){
		et.addTextChangedListener(myTextWatcher);
		btn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				hideImageButton();
				// Clearing the text also fires myTextWatcher with an empty string, which hides the
				// button a second time.
				et.setText("");
			}
		});
		
		et.setImeOptions(EditorInfo.IME_ACTION_DONE);
		et.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView view, int actionId,
					KeyEvent event) {
				boolean isEnter = false;
				// Returning true consumes Done or Enter after notifying the listener; any other
				// action returns false so the default editor handling still runs.
				if ((actionId == EditorInfo.IME_ACTION_DONE)
						|| ((event != null)
						&& (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))) {
					if(editorActionListener!=null){
						editorActionListener.onEditorAction();
					}
					isEnter = true;
				}
				return isEnter;
			}
		});
	}
	
	YLEditorActionListener editorActionListener;
	public void setEditorActionListener(YLEditorActionListener editorActionListener) {
		this.editorActionListener = editorActionListener;
	}
	
	protected void hideImageButton() {
		if(btn.isShown()){
			btn.setVisibility(View.GONE);
		}
	}
	
	private TextWatcher myTextWatcher = new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s,int start,int before, int count) {
			if(s.length()==0){
				hideImageButton();
			}else {
				showImageButton();
			}
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,int after) {
		}
		
		@Override
		public void afterTextChanged(Editable s) {
		}
	};
	
	public EditText getEditText(){
		// Has the side effect of moving the cursor to the end of the current text on every call.
		et.setSelection(et.getText().toString().length());
		return et;
	}
	
	public interface YLEditorActionListener{
		public void onEditorAction();
	}
}
