/*
 * Delivers a finished channel search to the fragment when run, dropping it if a newer search has
 * started, then posts a count status and can move focus to the first result.
 */
package ott;

import android.widget.ListView;

import java.util.ArrayList;

import x5.f_2;

public class SearchResult implements Runnable 
{
	private int generation;
	private ArrayList results;
	private int total;
	private f_2 fragment;

	public SearchResult(f_2 fragment, ArrayList results, int total, int generation)
	{
		this.fragment = fragment;
		this.results = results;
		this.total = total;
		this.generation = generation;
	}

	@Override 
	public void run()
	{
		// Ignore results of an outdated search.
		if (this.generation != this.fragment.searchGeneration)
		{
			return;
		}
		this.fragment.k0(this.results, -1000);
		StringBuilder status = new StringBuilder();
		status.append(this.total);
		status.append(" canales encontrados");
		// For example, a total of 250 gives "250 canales encontrados" plus the note that only 200
		// are shown, while a total of 200 gets no note.
		if (this.total > 200)
		{
			status.append(" \u00b7 Se muestran 200; concreta la b\u00fasqueda");
		}
		this.fragment.channelSearchStatus(status.toString());
		if (this.fragment.focusAfterSearch)
		{
			// The flag is cleared before the empty check, so an empty result still uses up the
			// focus request.
			this.fragment.focusAfterSearch = false;
			if (!this.results.isEmpty())
			{
				ListView view = this.fragment.X;
				view.requestFocus();
				view.setSelection(0);
			}
		}
	}
}
