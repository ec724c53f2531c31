/*
 * A single-choice list dialog. setData fills the list from CityData and checks the current city. A
 * tap dismisses the dialog and then passes the tapped city to the listener given through
 * setListener. The cities list backs both the adapter and the click lookup, so it has to be set by
 * setData before any row can be tapped.
 */
package app.ui.core.city;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import app.city.CityData;

import com.telritra.quickbrowser.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the cities the local news channel can show, the current one checked, and hands the city
 * the user taps to its listener.
 */
public class CityPickerDialog extends Dialog {

    public interface CitySelectListener {
        void onCitySelected(String city);
    }

    private final ListView listView;
    /**
     * Starts empty so the click lookup never meets null; setData replaces it wholesale, and a
     * click position indexes into it.
     */
    private List<String> cities = new ArrayList<>();
    private CitySelectListener listener;

    public CityPickerDialog(Context context) {
        super(context);
        setTitle(R.string.city_picker_title);
        listView = new ListView(context);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The dialog closes before anyone is notified; with no listener set, a tap only
                // closes it.
                dismiss();
                if (listener != null) {
                    listener.onCitySelected(cities.get(position));
                }
            }
        });
        setContentView(listView);
    }

    public void setData(CityData data, String currentCity) {
        cities = data.getCity();
        listView.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_single_choice, cities));
        // When the current city is absent from the list (or null), nothing is checked, so
        // indexOf's -1 never reaches setItemChecked.
        if (cities.contains(currentCity)) {
            listView.setItemChecked(cities.indexOf(currentCity), true);
        }
    }

    public void setListener(CitySelectListener listener) {
        this.listener = listener;
    }
}
