/*
 * TextWatcher that caps a DeleteEditText's content by weighted length and shows the count in a
 * TextView as "n/max". Characters outside 0-127 count as two units, so the cap is maxLen * 2
 * units. It also repeats the wrapper's show/hide of the clear button. Text over the cap is trimmed
 * from the end, and the cursor is kept within the new text.
 */
package com.android.hbs.beibouchat.im.widget;

import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.TextView;

public class MaxLengthWatcher implements TextWatcher {
	private int characterMaxLen = 0;
	private int maxLen = 0;
	private EditText editText = null;
	DeleteEditText deleteEditText = null;
	private TextView editTv = null;
	
	private String type;
	
	public MaxLengthWatcher(int maxLen, DeleteEditText deleteEditText, TextView editTv) {
		this.maxLen = maxLen;
		this.editText = deleteEditText.getEditText();
		this.deleteEditText = deleteEditText;
		this.editTv = editTv;
		this.characterMaxLen = maxLen * 2;
	}
	
	@Override
	public void afterTextChanged(Editable s) {

	}
	

	
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		
		if(s.length()==0){
			deleteEditText.hideImageButton();
		}else {
			deleteEditText.showImageButton();
		}
		
		Editable editable = editText.getText();
		int len = editable.toString().length();
		int sourceLen = MaxLengthWatcher.getCharacterNum(editable.toString());
		// Trims one trailing char at a time until the weight fits. The setText call re-enters
		// onTextChanged, but that nested call finds the text within the limit.
		if (sourceLen > this.characterMaxLen) {
			int selEndIndex = Selection.getSelectionEnd(editable);
			String str = editable.toString();
			// 新字符串
			String newStr = "";
			while(MaxLengthWatcher.getCharacterNum(str)>this.characterMaxLen){
				str = str.substring(0, str.length() - 1);
				newStr = str;
			}
			editText.setText(newStr);
			editable = editText.getText();

			// 新字符串的长度
			int newLen = editable.length();
			// 旧光标位置超过字符串长度
			if (selEndIndex > newLen) {
				selEndIndex = editable.length();
			}
			// 设置新光标所在的位置
			Selection.setSelection(editable, selEndIndex);
		}
		
		len = MaxLengthWatcher.getCharacterNum(editable.toString());
		// Rounds the weight up to whole units: a weight of 5 gives (5-1)/2+1 = 3, and a weight of
		// 4 gives 2. A weight of 0 would yield 1, hence the empty-field check below.
		len = (len-1)/2;
		len = len+1;
		if(editText.length()<=0){
			len = 0;
		}
		
		editTv.setText(len+"/"+maxLen);
	}

	public static int getCharacterNum(final String content) {
		if (null == content || "".equals(content)) {
			return 0;
		} else {
			return (content.length() + MaxLengthWatcher.getChineseNum(content));
		}
	}

	// 返回中文的个数
	public static int getChineseNum(String s) {
		int num = 0;
		char[] myChar = s.toCharArray();
		for (int i = 0; i < myChar.length; i++) {
			// Casting to byte and back keeps only values 0-127 unchanged, since 128-255
			// sign-extend and higher values lose bits. Every other char is counted as an extra
			// unit.
			if ((char) (byte) myChar[i] != myChar[i]) {
				num++;
			}
		}
		return num;
	}
}
