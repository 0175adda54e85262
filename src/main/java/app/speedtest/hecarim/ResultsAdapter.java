/*
 * Binds stored speed test results to rows of a list. Each call to getView inflates a row or reuses
 * one, looks up the result at that position, and fills the date, ping, download, upload and
 * network icon views. The list passed to the constructor is also handed to ArrayAdapter, so
 * clear() and getView act on that same list object. The unit given at construction fixes how
 * speeds are scaled for the whole adapter, and a static skin flag in Main decides whether rows get
 * alternating backgrounds.
 */
package app.speedtest.hecarim;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;

import pt.speedtest.ezreals.R;

public class ResultsAdapter extends ArrayAdapter<SpeedTestResult> {

    /**
     * The same list object is given to the super constructor; getView reads from it by position
     * and clear() empties it.
     */
    private ArrayList<SpeedTestResult> results;
    /**
     * Speed display unit: 0 prints the stored speed as is and 1 divides it by 1000; any other
     * value sets no speed text.
     */
    private long unit;

    Context context;

    public ResultsAdapter(Context context, int textViewResourceId, ArrayList<SpeedTestResult> res, long unit) {
        super(context, textViewResourceId, res);
        results = res;
        this.unit = unit;
        this.context = context;
    }

    @Override
    public void clear() {
        // Empties the backing list directly instead of calling super.clear(), then notifies so
        // that attached views redraw.
        results.clear();
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // Rows are recycled, so only a null view is inflated; a reused view keeps its old
        // background and text until the code below overwrites them.
        if (view == null) {
            LayoutInflater li = (LayoutInflater) getContext().getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            view = li.inflate(R.layout.results_list_item, null);
        }

        SpeedTestResult result;

        // Guards against a position past the end of the list; the result is then null and the view
        // is returned without being filled.
        if(results.size() > position) {
            result = results.get(position);
        } else {
            result = null;
        }

        if (result != null) {
            // Each lookup can return null if the layout lacks that id, so every setter below is
            // guarded.
            TextView date = (TextView) view.findViewById(R.id.results_item_date_txt);
            TextView ping = (TextView) view.findViewById(R.id.results_item_ping_txt);
            TextView download = (TextView) view.findViewById(R.id.results_item_download_txt);
            TextView upload = (TextView) view.findViewById(R.id.results_item_upload_txt);
            ImageView img = (ImageView) view.findViewById(R.id.results_item_icon);

            // With the modern skin on, even positions get results_row and odd ones get
            // results_row_alternate, so position 3 gets the alternate drawable; with the skin off
            // the background is not touched.
            if(Main.modernSkin) {
                if (position % 2 == 0) {
                    view.setBackgroundResource(R.drawable.results_row);
                } else {
                    view.setBackgroundResource(R.drawable.results_row_alternate);
                }
            }

            if (date != null) {
                date.setText(result.getDate());
            }
            if (ping != null) {
                ping.setText(result.formatPing());
            }
            if (download != null) {
                // Fixed two decimals with '.' as the separator whatever the locale, so 2.5 prints
                // as "2.50".
                DecimalFormat df = new DecimalFormat("0.00");
                DecimalFormatSymbols dfs = new DecimalFormatSymbols();
                dfs.setDecimalSeparator('.');
                df.setDecimalFormatSymbols(dfs);
                if(unit == 0) {
                    download.setText(df.format(result.getDownloadSpeed()));
                } else if(unit == 1) {
                    // Example: a stored 2500 with unit 1 becomes 2.5, shown as "2.50".
                    download.setText(df.format(result.getDownloadSpeed() / 1000));
                }
            }
            if (upload != null) {
                DecimalFormat df = new DecimalFormat("0.00");
                DecimalFormatSymbols dfs = new DecimalFormatSymbols();
                dfs.setDecimalSeparator('.');
                df.setDecimalFormatSymbols(dfs);
                if(unit == 0) {
                    upload.setText(df.format(result.getUploadSpeed()));
                } else if(unit == 1) {
                    upload.setText(df.format(result.getUploadSpeed() / 1000));
                }
            }
            if (img != null) {
                // Icon chosen by the stored network type code
                switch (result.getNetworkType()) {
                    // The ones digit of the code picks the family: 1 selects the wlan icons, and 2
                    // or 3 select the mobile icons. The tens digit picks the icon index, so 23
                    // maps to icon_mobile2 and 31 maps to icon_wlan3.
                    case 1:
                        img.setImageDrawable(getContext().getResources().getDrawable(R.drawable.icon_wlan0));
                        break;

                    case 11:
                        img.setImageDrawable(getContext().getResources().getDrawable(R.drawable.icon_wlan1));
                        break;

                    case 21:
                        img.setImageDrawable(getContext().getResources().getDrawable(R.drawable.icon_wlan2));
                        break;

                    case 31:
                        img.setImageDrawable(getContext().getResources().getDrawable(R.drawable.icon_wlan3));
                        break;

                    case 2:
                    case 3:
                        img.setImageDrawable(getContext().getResources().getDrawable(R.drawable.icon_mobile0));
                        break;

                    case 12:
                    case 13:
                        img.setImageDrawable(getContext().getResources().getDrawable(R.drawable.icon_mobile1));
                        break;

                    case 22:
                    case 23:
                        img.setImageDrawable(getContext().getResources().getDrawable(R.drawable.icon_mobile2));
                        break;

                    case 32:
                    case 33:
                        img.setImageDrawable(getContext().getResources().getDrawable(R.drawable.icon_mobile3));
                        break;

                    case 42:
                    case 43:
                        img.setImageDrawable(getContext().getResources().getDrawable(R.drawable.icon_mobile4));
                        break;

                    case 52:
                    case 53:
                        img.setImageDrawable(getContext().getResources().getDrawable(R.drawable.icon_mobile5));
                        break;

                    // Any code not listed, such as 0 or 41, falls back to a drawable from a
                    // separate resource package.
                    default:
                        img.setImageDrawable(getContext().getResources()
                                .getDrawable(com.tdc.adservice.R.drawable.common_google_signin_btn_icon_light));
                        break;
                }
            }
        }

        return view;
    }
}
