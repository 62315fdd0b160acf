/*
 * Serves a fixed pair of tariff pages whose views already exist inside the ViewPager.
 * instantiateItem looks them up by id instead of inflating them, and isViewFromObject relies on
 * that returned view being the page key.
 */
package app.meter.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.obronex.sonoapp.R;

public class TariffPagerAdapter extends PagerAdapter {
	
	protected Context context;
	private ViewPager pager;
	
	public TariffPagerAdapter(ViewPager pager, Context context) {
		this.pager = pager;
		this.context = context;
	}
	
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}
	
	@Override
	public int getCount() {
		// Fixed at two pages, so instantiateItem only receives positions 0 and 1.
		return 2;
	}
	
	@Override
	public CharSequence getPageTitle(int position) {
		// Position 0 gets the first register title, and every other position gets the second.
		return position == 0 ? context.getString(
				R.string.activity_configure_tariff_register_1_title) : context
				.getString(R.string.activity_configure_tariff_register_2_title);
	}
	
	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}
	
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		int viewId;
		switch (position) {
			case 0:
				viewId = R.id.tariff_line_one;
				break;
			case 1:
				viewId = R.id.tariff_line_two;
				break;
			default:
				// Any other position looks up id 0.
				viewId = 0;
				break;
		}
		
		return pager.findViewById(viewId);
	}
	
}
