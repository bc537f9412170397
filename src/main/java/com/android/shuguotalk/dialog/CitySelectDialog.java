/*
 * Lets the user pick a province and then a city from two spinners, backed by the city maps the API
 * returns per parent id. The constructor builds the spinners and restores a starting selection
 * before the dialog is shown. initViews then shows the dialog and puts the spinner view into
 * BaseDialog's content area. Province changes reload the city list, and the chosen items live in
 * two fields that callers read through the getters.
 */
package com.android.shuguotalk.dialog;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.shuguotalk.R;
import com.android.shuguotalk.TalkEnvironment;
import com.android.shuguotalk_lib.api.API;
import com.android.shuguotalk_lib.config.CityItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class CitySelectDialog extends BaseDialog {
	private Context context = null;
	private View dialogView = null;
	private Spinner provinceSpinner = null;
	private Spinner citySpinner = null;
	private CityAdapter provinceAdapter;
	private CityAdapter cityAdapter;
	private CityItem selectedProvince = null;
	private CityItem selectedCity = null;
	private API api;
	Map<Integer, CityItem>provinces;
	
	public CitySelectDialog(Context context, int provinceId, int cityId) {
		super(context);
		this.context = context;
		api = TalkEnvironment.getInstance().getApi();
		// Provinces keyed by id, from the API's map for parent id 0. This map also supplies the
		// province adapter's items.
		provinces = api.getCitysByPid(0);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		dialogView = inflater.inflate(R.layout.dialog_city_select_layout, null);
		provinceSpinner = (Spinner) dialogView.findViewById(R.id.spinner_province);
		provinceSpinner.setPrompt(this.context.getResources().getString(R.string.user_province));
		sortProvinces();
		setupProvinceSpinner();
		citySpinner = (Spinner) dialogView.findViewById(R.id.spinner_city);
		citySpinner.setPrompt(this.context.getResources().getString(R.string.user_city));
		citySpinner.setOnItemSelectedListener(new CitySelectedListener());
		
		// This sets the selection fields and moves the spinners to these entries.
		restoreSelection(provinceId, cityId);
	}
	
	/**
	 * Linear search by item id, returning the position or -1. For ids 11, 12 and 13 and an id of
	 * 13, it returns 2.
	 */
	private int indexOfId(List<CityItem> items, int id) {
		for(int i = 0; i < items.size(); i++) {
			if(items.get(i).getId() == id) {
				return i;
			}
		}
		return -1;
	}
	
	private void restoreSelection(int provinceId, int cityId) {
		// An unknown provinceId leaves both selections null and moves neither spinner. The city
		// adapter is then created later by the first province selection event.
		selectedProvince = provinces.get(provinceId);
		if(selectedProvince != null) {
			selectedCity = api.getCitysByPid(provinceId).get(cityId);
			provinceSpinner.setSelection(indexOfId(provinceAdapter.cities, provinceId));
			// Cities are loaded here, before the province spinner reports its selection. The
			// listener therefore sees the same province and skips a reload that would reset the
			// restored city.
			loadCities(selectedProvince);
			int cityIndex = indexOfId(cityAdapter.cities, cityId);
			// The city spinner is moved only when cityId names a city that is both in the API map
			// and in the loaded list.
			if(selectedCity != null && cityIndex >= 0) {
				citySpinner.setSelection(cityIndex);
			}
		}
	}
	private void loadCities(CityItem province) {
		// A null province leaves the list unchanged. The first call creates and attaches the city
		// adapter without setting selectedCity, leaving that to CitySelectedListener.
		if(province != null) {
			List<CityItem> cities = new ArrayList<CityItem>(api.getCitysByPid(
					province.getId()).values());
			// Later province changes swap the list in place and pick the first city. The city
			// spinner is moved back to the first position, and AdapterView reports a selection
			// only when the position changes.
			if(cityAdapter != null) {
				cityAdapter.setCities(cities);
				// A province with no cities leaves no selected city.
				selectedCity = cities.isEmpty() ? null : cities.get(0);
				if(selectedCity != null) citySpinner.setSelection(0);
			} else {
				cityAdapter = new CityAdapter(context, cities);
				citySpinner.setAdapter(cityAdapter);
			}
		}
	}
	
	private void sortProvinces() {
		List<CityItem> provinceList = new ArrayList<CityItem>(provinces.values());
		Collections.sort(provinceList, new Comparator<CityItem>() {
			@Override
			public int compare(CityItem item1, CityItem item2) {
				return item1.getId() - item2.getId();
			}
		});
	}
	
	private void setupProvinceSpinner() {
		provinceAdapter = new CityAdapter(context, new ArrayList<CityItem>(provinces.values()));
		provinceSpinner.setAdapter(provinceAdapter);
		provinceSpinner.setOnItemSelectedListener(new ProvinceSelectedListener());
	}

	public void initViews() {
		// The dialog is shown only from here; the constructor only prepares the views.
		super.showDialog(true);
		Resources res = context.getResources();
		
		setTitleText(true,context.getResources().getString(R.string.str_city));	
		
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		int padding = res.getDimensionPixelSize(R.dimen.common_padding_30px);
		// Margins are applied left, right and bottom; the top is left at zero.
		params.setMargins(padding, 0, padding, padding);
		addCustomContent(dialogView,params);
		setButtonTexts(res.getString(R.string.menu_ok), res.getString(R.string.menu_cancel));
	}
	
	/**
	 * Keeps its own list, which getCount, getItem and the view methods use instead of the list
	 * handed to ArrayAdapter. setCities can therefore swap lists without touching the base class's
	 * list.
	 */
	public class CityAdapter extends ArrayAdapter {
		private Context context;
		private List<CityItem> cities;
		public CityAdapter(Context context, List<CityItem> objects) {
			super(context, R.layout.city_textview, R.id.city_tv, objects);
			this.context = context;
			cities = objects;
		}
		
		class CityViewHolder {
			public TextView label;
			public CityViewHolder(View view) {
				label = (TextView) view.findViewById(R.id.city_tv);
			}
		}
		public CityItem getCityItem(int position) {
			if(cities != null) {
				return cities.get(position);
			}
			return null;
		}
		public void setCities(List<CityItem> cities) {
			this.cities = cities;
			this.notifyDataSetChanged();
		}
		@Override
		public int getCount() {
			if(cities != null) {
				return cities.size();
			}
			return 0;
		}

		@Override
		public Object getItem(int position) {
			return getCityItem(position);
		}

		@Override
		public long getItemId(int position) {
			// Ids are positions, not city ids.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// The closed spinner reuses the drop-down row and only recolors its label with the
			// title color.
			View view = getDropDownView(position, convertView, parent);
			CityViewHolder holder = (CityViewHolder) view.getTag();
			holder.label.setTextColor(context.getResources().getColor(R.color.title_primary_color));
			return view;
		}

		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent) {
			View view = null;
			CityViewHolder holder = null;
			// Rows carry a holder tag, so recycled views skip the findViewById lookup.
			if(convertView != null) {
				view = convertView;
				holder = (CityViewHolder) view.getTag();
			} else {
				view = LayoutInflater.from(CitySelectDialog.this.context).inflate(R.layout.city_textview, null);
				holder = new CityViewHolder(view);
				view.setTag(holder);
			}
			CityItem item = cities.get(position);
			holder.label.setText(item.getText());
			return view;
		}
	}
	
	class ProvinceSelectedListener implements AdapterView.OnItemSelectedListener {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			CityItem province = (CityItem) parent.getItemAtPosition(position);
			// Compares by identity with the current province. A repeated report for the same item,
			// such as the one after restoreSelection, keeps the current city list and city
			// selection.
			if(cityAdapter == null || province != selectedProvince) {
				selectedProvince = province;
				loadCities(selectedProvince);
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
	}

	class CitySelectedListener implements AdapterView.OnItemSelectedListener {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			// Runs on every user pick and also on the moves made by setSelection.
			selectedCity = (CityItem) parent.getItemAtPosition(position);
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
	}

	public CityItem getSelectedProvince() {
		return selectedProvince;
	}
	
	public CityItem getSelectedCity() {
		return selectedCity;
	}
}
