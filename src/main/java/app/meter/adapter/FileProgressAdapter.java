/*
 * Shows rows of text, each with a percentage label beside it. addRow turns the percent into a
 * label, appends the row and tells the list to redraw. getView inflates a row or reuses a recycled
 * one and binds both texts. A row's text is sized to two lines when it contains a newline.
 */
package app.meter.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obronex.sonoapp.R;
import com.obronex.sonoapp.util.Pair2;

import java.util.ArrayList;

public class FileProgressAdapter extends BaseAdapter{
	/**
	 * Each Pair2 holds the row text as its first value and the ready-made percent label as its
	 * second.
	 */
	private ArrayList<Pair2> rows;
	private final LayoutInflater inflater;

	static public class ProgressViewHolder
	{
		public TextView text;
		public TextView progressLabel;
	}

	public FileProgressAdapter(Context context)
	{
		super();
		this.rows = new ArrayList<>();
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * For example, addRow("log", 42) stores the label "42%". The percent is not range-checked, so
	 * 150 becomes "150%" and -5 becomes "-5%". The row shows at once because of
	 * notifyDataSetChanged.
	 */
	public void addRow(String text, int percent) {
		this.rows.add(new Pair2(text, String.valueOf(percent) + "%"));
		this.notifyDataSetChanged();
	}

	public void clear()
	{
		this.rows = new ArrayList<>();
	}

	@Override
	public Pair2 getItem(int position)
	{
		return this.rows.get(position);
	}

	@Override
	public int getCount()
	{
		return this.rows.size();
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent)
	{
		ProgressViewHolder holder;
		Pair2 row = this.rows.get(position);
		// On a new row, both text views are looked up once and kept in the tag for later reuse.
		if (view == null)
		{
			holder = new ProgressViewHolder();

			view = inflater.inflate(R.layout.activity_pairing_select_file_item, parent, false);
			holder.text = view.findViewById(R.id.list_item_text);
			holder.progressLabel = view.findViewById(R.id.list_progress_label);
			view.setTag(holder);
		}
		else
		{
			holder = (ProgressViewHolder) view.getTag();
		}

		// Set on every bind so recycled rows show their own progress
		holder.progressLabel.setText(row.getSecond());
		holder.text.setText(row.getFirst());
		// Text with a newline takes two lines and other text one. This is reset on every bind for
		// the same reason as the label.
		if (row.getFirst() != null && row.getFirst().contains("\n")) {
			holder.text.setLines(2);
		} else {
			holder.text.setLines(1);
		}

		return view;
	}
}
