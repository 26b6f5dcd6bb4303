package com.evrifen.naw.view.android.views;

import android.content.Context;
import android.preference.EditTextPreference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class AutoCompletePreference extends EditTextPreference {

	public AutoCompleteTextView autoCompleteView = null;
	public ArrayAdapter<String> suggestionsAdapter = null;
	
	public AutoCompletePreference(Context context)
	{
		super(context);
		init(context, null);
	}

	public AutoCompletePreference(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(context, attrs);
	}
	
	public AutoCompletePreference(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	/**
	 * attrs are passed through so the preference's XML attributes also apply to the auto-complete
	 * view. Suggestions stay empty until setSuggestions() fills them.
	 */
	public final void init(Context context, AttributeSet attrs)
	{
		List<String> suggestions = new ArrayList<String>();
		this.autoCompleteView = new AutoCompleteTextView(context, attrs);
		this.autoCompleteView.setThreshold(0);

		this.suggestionsAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_dropdown_item_1line, suggestions);
		this.autoCompleteView.setAdapter(this.suggestionsAdapter);		
	}
		
	@Override
	public void onBindDialogView(View view)
	{
		super.onBindDialogView(view);

		//super doesn't expose the mEditText instance so we'll grab it with the getter.
		EditText mEditText = getEditText();
		// The built-in EditText is hidden so only the auto-complete view shows. It stays in the
		// dialog because EditTextPreference.showDialog reaches the window's insets controller
		// through it. The parent checks let this run again on every rebind.
		ViewParent oldParent = mEditText.getParent();
		if (oldParent != view)
		{
			if (oldParent != null)
				mEditText.setVisibility(View.GONE);
		}
		
		//now add the auto complete edittext, if it isn't added already
		ViewParent oldAutoCompleteViewParent = autoCompleteView.getParent();
		// The view may still sit in the previous dialog's layout, so it is detached before being
		// added to the new one.
		if (oldAutoCompleteViewParent != view)
		{
			if (oldAutoCompleteViewParent != null)
				((ViewGroup) oldAutoCompleteViewParent).removeView(autoCompleteView);
			onAddEditTextToDialogView(view, autoCompleteView);
		}
	}

	/**
	 * Takes the final value from the auto-complete view.
	 */
	@Override
	public void onDialogClosed(boolean positiveResult)
	{
		if (positiveResult)
		{
			// The value comes from the auto-complete view, not the default EditText, and
			// callChangeListener can veto it.
			String value = autoCompleteView.getText().toString();
			if (callChangeListener(value)) {
				setText(value);
			}
		}
	}
	
	public void setSuggestions(Collection<String> newSuggestions)
	{
		// Replaces all previous suggestions.
		suggestionsAdapter.clear();
		suggestionsAdapter.addAll(newSuggestions);
		suggestionsAdapter.notifyDataSetChanged();
	}

}
