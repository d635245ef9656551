package ott;

import android.widget.ListView;

import java.util.ArrayList;

import x5.f_2;

/**
 * Posted to run after a search finishes; the generation check lets only the newest search update
 * the list, and the status text shows the full match count.
 */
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
		f_2 fragment = this.fragment;
		ArrayList results = this.results;
		fragment.k0(results, -1000);
		StringBuilder sb0 = new StringBuilder();
		int total = this.total;
		sb0.append(total);
		sb0.append(" canales encontrados");
		// Above 200 a hint is appended, e.g. 350 gives "350 canales encontrados · Se muestran 200;
		// …".
		if (total > 200)
		{
			sb0.append(" \u00b7 Se muestran 200; concreta la b\u00fasqueda");
		}
		this.fragment.channelSearchStatus(sb0.toString());
		if (this.fragment.focusAfterSearch)
		{
			// The flag is cleared first, so focus moves to the list at most once per request. An
			// empty result leaves focus where it was.
			this.fragment.focusAfterSearch = false;
			if (!results.isEmpty())
			{
				ListView view = this.fragment.X;
				view.requestFocus();
				view.setSelection(0);
			}
		}
	}
}
