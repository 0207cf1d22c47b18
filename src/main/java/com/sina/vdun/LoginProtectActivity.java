/*
 * Lets a user choose between protecting logins everywhere or only from up to three chosen places,
 * loads the current choice from the server and saves a new one. A bundled asset of provinces and
 * their cities is parsed once into a sorted province list, a province-to-cities map and
 * code-to-name lookups, which feed two linked spinner wheels. Tapping one of three city buttons
 * opens the wheels and makes that button the target; wheel moves then write the chosen province
 * and city into that button's text and tag. Saving reads the tags back as province.city codes
 * joined by underscores, while the two checkboxes are kept opposite to each other to pick the
 * mode.
 */
package com.sina.vdun;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import antistatic.spinnerwheel.AbstractWheel;
import antistatic.spinnerwheel.OnWheelChangedListener;
import antistatic.spinnerwheel.OnWheelScrollListener;
import antistatic.spinnerwheel.adapters.AbstractWheelTextAdapter;

import com.sina.vdun.bean.NetInfo;
import com.sina.vdun.bean.TokenInfo;
import com.sina.vdun.net.ResponseHandler;
import com.sina.vdun.net.VDunAPI;
import com.sina.vdun.utils.Logger;
import com.sina.vdun.utils.ToastUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Set;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginProtectActivity extends BaseActivity implements View.OnClickListener {
    public static final String TAG = "LoginProtectActivity";
    /**
     * Placeholder name shown for an empty slot; paired with code "-1" it also marks the "no place"
     * province and city.
     */
    private static final String EMPTY_SYMBOL = "－";
    private Button btnCity1;
    private Button btnCity2;
    private Button btnCity3;
    private Button btnSave;
    private CheckBox cbFullProtect;
    private CheckBox cbLocationProtect;
    private LinearLayout llLocationPicker;
    private AbstractWheel mCityPicker;
    private AbstractWheel mProvincePicker;

    /**
     * Position in provinceList of the province whose cities the city wheel currently shows; set by
     * updateCities and read by the city wheel's listener.
     */
    private int mActiveProvince;
    /**
     * Remembered city wheel position for each province position, so returning to a province
     * restores its last city; sized after initData fills provinceList, and every entry starts at
     * 0.
     */
    private int[] mActiveCities;

    /**
     * True while the province wheel is being dragged; both change listeners skip their work then,
     * and the scroll-finished callback applies the final position once.
     */
    private boolean scrolling = false;
    /**
     * Sorted by numeric province code, placeholder included; every province wheel position is an
     * index into this list.
     */
    private ArrayList<ProvinceInfo> provinceList = new ArrayList<ProvinceInfo>();
    /**
     * Keys compare by province code only, so any ProvinceInfo with the same code, such as one
     * rebuilt from a button tag, finds the same city list.
     */
    private HashMap<ProvinceInfo, ArrayList<CityInfo>> cityMap = new HashMap<ProvinceInfo, ArrayList<CityInfo>>();

    /**
     * Province code to province name, used to label buttons restored from the server.
     */
    private HashMap<String, String> mProvinceQuery = new HashMap<String, String>();
    /**
     * Province code to a map of city code to city name.
     */
    private HashMap<String, HashMap<String, String>> mCityQuery = new HashMap<String, HashMap<String, String>>();

    /**
     * Mirrors whether the picker is open; the back key closes the picker first when it is.
     */
    boolean isChooseShow = false;

    /**
     * Selects which button updateCityButton writes into; changed only by tapping a city button.
     */
    private int mCurrentBtn = 0; // 0-btnCity_1, 1-btnCity_2, 2-btnCity_3
    /**
     * Set by any click that reaches onClick, checkboxes included; leaving with it set asks whether
     * to save.
     */
    private boolean isSettingChanged = false;
    /**
     * One dialog shared by loading and saving; each request shows it on start and dismisses it on
     * finish.
     */
    ProgressDialog pbProgress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run first: the array size below, both adapters and provinceList.get(0) all depend
        // on the parsed data.
        initData();
        mActiveCities = new int[provinceList.size()];
        setContentView(R.layout.activity_login_protect);
        cbFullProtect = (CheckBox) findViewById(R.id.cb_full_protect);
        cbLocationProtect = (CheckBox) findViewById(R.id.cb_location_protect);
        btnCity1 = (Button) findViewById(R.id.btn_city_1);
        btnCity2 = (Button) findViewById(R.id.btn_city_2);
        btnCity3 = (Button) findViewById(R.id.btn_city_3);
        btnSave = (Button) findViewById(R.id.btn_right);
        btnCity1.setOnClickListener(this);
        btnCity2.setOnClickListener(this);
        btnCity3.setOnClickListener(this);
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setLoginProtect();
            }
        });
        // 初始化默认值
        btnCity1.setTag(new Object[] {new ProvinceInfo(EMPTY_SYMBOL, "-1"),
                new CityInfo(EMPTY_SYMBOL, "-1", "-1")});
        // Each button starts with the placeholder pair, so getCityInfo returns an empty code for a
        // slot the user never sets and saving skips it.
        btnCity2.setTag(new Object[] {new ProvinceInfo(EMPTY_SYMBOL, "-1"),
                new CityInfo(EMPTY_SYMBOL, "-1", "-1")});
        btnCity3.setTag(new Object[] {new ProvinceInfo(EMPTY_SYMBOL, "-1"),
                new CityInfo(EMPTY_SYMBOL, "-1", "-1")});

        // The two checkboxes drive each other: checking one unchecks the other and unchecking one
        // checks the other. CompoundButton only calls back on a real state change, so the chain
        // stops; for example checking full protect unchecks location protect, whose listener sets
        // full protect to true, which it already is, so nothing more fires.
        cbFullProtect.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    cbLocationProtect.setChecked(false);
                    btnCity1.setEnabled(false);
                    btnCity2.setEnabled(false);
                    btnCity3.setEnabled(false);
                    // Whole-account mode has no places to pick, so the picker is hidden as well as
                    // the buttons being disabled.
                    llLocationPicker.setVisibility(View.GONE);
                } else {
                    cbLocationProtect.setChecked(true);
                    btnCity1.setEnabled(true);
                    btnCity2.setEnabled(true);
                    btnCity3.setEnabled(true);
                }
            }
        });
        cbLocationProtect.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    cbFullProtect.setChecked(false);
                    btnCity1.setEnabled(true);
                    btnCity2.setEnabled(true);
                    btnCity3.setEnabled(true);
                } else {
                    cbFullProtect.setChecked(true);
                    llLocationPicker.setVisibility(View.GONE);
                    btnCity1.setEnabled(false);
                    btnCity2.setEnabled(false);
                    btnCity3.setEnabled(false);
                }
            }
        });

        // Also routed to onClick so that toggling either box counts as a change for the leave
        // prompt.
        cbFullProtect.setOnClickListener(this);
        cbLocationProtect.setOnClickListener(this);

        llLocationPicker = (LinearLayout) findViewById(R.id.ll_location_picker);
        mProvincePicker = (AbstractWheel) findViewById(R.id.province_picker);
        mProvincePicker.setVisibleItems(8);
        mProvincePicker.setViewAdapter(new ProvinceAdapter(this));
        mCityPicker = (AbstractWheel) findViewById(R.id.city_picker);
        mCityPicker.setVisibleItems(8);
        // The city wheel starts on the cities of the first province in sorted order.
        CityAdapter adapter = new CityAdapter(LoginProtectActivity.this,
                cityMap.get(provinceList.get(0)));
        mCityPicker.setViewAdapter(adapter);

        mCityPicker.addChangingListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(AbstractWheel wheel, int oldValue, int newValue) {
                // Outside a province scroll, remember this position for the active province and
                // write the city into the target button.
                if (!scrolling) {
                    mActiveCities[mActiveProvince] = newValue;
                    updateCityButton(mActiveProvince, newValue);
                }
            }
        });
        mProvincePicker.addChangingListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(AbstractWheel wheel, int oldValue, int newValue) {
                // When not scrolling, a province change swaps the city list and writes that
                // province's remembered city into the target button.
                if (!scrolling) {
                    updateCities(mCityPicker, newValue);
                    updateCityButton(newValue, mActiveCities[newValue]);
                }
            }
        });

        mProvincePicker.addScrollingListener(new OnWheelScrollListener() {
            @Override
            public void onScrollingStarted(AbstractWheel wheel) {
                scrolling = true;
            }

            @Override
            public void onScrollingFinished(AbstractWheel wheel) {
                // The flag is cleared before updating, so any change events raised by updateCities
                // are handled rather than skipped.
                scrolling = false;
                updateCities(mCityPicker, mProvincePicker.getCurrentItem());
                updateCityButton(mProvincePicker.getCurrentItem(),
                        mActiveCities[mProvincePicker.getCurrentItem()]);
            }
        });

        updateTitle("登录保护");
        // Fetches the saved setting; the views above must already exist because the response
        // handler updates them.
        getLoginProtect();
        ImageView ivLeftBtn = (ImageView) findViewById(R.id.iv_left_btn);
        ivLeftBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same leave rule as the back key: ask to save when something changed, otherwise
                // close.
                if (isSettingChanged) {
                    showAlertDialog();
                } else {
                    finish();
                }
            }
        });

    }

    /**
     * Writes the province and city at the given wheel positions into the button chosen by
     * mCurrentBtn; the stored tag pair is what getCityInfo saves and onClick reads to reposition
     * the wheels. Example: provinceIndex 3 and cityIndex 2 take the fourth sorted province and its
     * third city.
     */
    private void updateCityButton(int provinceIndex, int cityIndex) {
        ProvinceInfo province = provinceList.get(provinceIndex);
        // cityIndex has to lie within this province's city list; callers pass a remembered
        // position, which starts at 0.
        CityInfo city = cityMap.get(province).get(cityIndex);
        switch (mCurrentBtn) {
            case 0: // btn 1
                btnCity1.setText(city.name);
                btnCity1.setTag(new Object[] {province, city});
                break;
            case 1: // btn 2
                btnCity2.setText(city.name);
                btnCity2.setTag(new Object[] {province, city});
                break;
            case 2: // btn 3
                btnCity3.setText(city.name);
                btnCity3.setTag(new Object[] {province, city});
                break;
            default:
                break;
        }
    }

    /**
     * Parses the bundled protect_cities JSON array, each item holding pname, pid and a pcity array
     * of cname and cid, into provinceList, cityMap and the two lookups. If the asset cannot be
     * opened nothing is loaded; a parse error is printed and keeps what was already put into the
     * maps, while provinceList stays empty because it is filled only after the loop.
     */
    private void initData() {
        InputStream open = null;
        try {
            open = getAssets().open("protect_cities");
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        if (open != null) {
            try {
                BufferedReader br = new BufferedReader(new InputStreamReader(open));
                StringBuffer strBuffer = new StringBuffer();
                String line = "";
                // Lines are joined without separators, which only removes line breaks between JSON
                // tokens.
                while ((line = br.readLine()) != null) {
                    strBuffer.append(line);
                }
                br.close();
                JSONArray array = new JSONArray(strBuffer.toString());
                int len = array.length();
                for (int i = 0; i<len; i++) {
                    JSONObject jo = (JSONObject) array.get(i);
                    String province = jo.getString("pname");
                    Logger.d("LoginProtectActivity", "province-->" + province);
                    String pid = jo.getString("pid");
                    mProvinceQuery.put(pid, province);
                    ProvinceInfo provinceInfo = new ProvinceInfo(province, pid);
                    JSONArray cityArray = jo.getJSONArray("pcity");
                    HashMap<String, String> cityquery = new HashMap<String, String>();
                    ArrayList<CityInfo> cityList = new ArrayList<CityInfo>();
                    for (int j = 0; j<cityArray.length(); j++) {
                        JSONObject cityJo = (JSONObject) cityArray.get(j);
                        String cityName = cityJo.getString("cname");
                        String cityId = cityJo.getString("cid");
                        cityList.add(new CityInfo(cityName, cityId, pid));
                        cityquery.put(cityId, cityName);
                    }
                    // Cities sort by numeric city code, so the wheel follows code order; a cid
                    // that is not an integer throws and ends loading.
                    Collections.sort(cityList, CityInfo.comparator);
                    cityMap.put(provinceInfo, cityList);
                    mCityQuery.put(pid, cityquery);
                }
                // HashMap key order is arbitrary, so the list is sorted below after the
                // placeholder is added.
                provinceList.addAll(cityMap.keySet());
                // The placeholder province, code "-1", with its single placeholder city lets a
                // slot be set back to "no place"; getCityInfo turns it into an empty code.
                ProvinceInfo emptyProvinceInfo = new ProvinceInfo(EMPTY_SYMBOL, String.valueOf(-1));
                provinceList.add(emptyProvinceInfo);
                ArrayList<CityInfo> emptyCityInfo = new ArrayList<LoginProtectActivity.CityInfo>();
                emptyCityInfo.add(new CityInfo(EMPTY_SYMBOL, "-1", "-1"));
                cityMap.put(emptyProvinceInfo, emptyCityInfo);
                // Numeric code order; "-1" sorts ahead of every province whose code is greater.
                Collections.sort(provinceList, ProvinceInfo.comparator);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    open.close();
                } catch (IOException e) {

                }

            }
        }
    }

    /**
     * 获取服务端登录保护的地址.
     */
    private void getLoginProtect() {
        // Without a stored token nothing is requested and the buttons keep their placeholders.
        final TokenInfo tokenInfo = TokenInfo.getTokenInfo(this);
        if (tokenInfo != null) {
            if (pbProgress == null) {
                pbProgress = new ProgressDialog(this);
                pbProgress.setMessage("正在加载, 请稍候...");
            }
            VDunAPI.getInstance(this).getLoginProtect(tokenInfo.uid, tokenInfo,
                    new ResponseHandler(this) {
                        @Override
                        public void onStart() {
                            pbProgress.show();
                        }

                        @Override
                        public void onSuccess(int responseCode, Header[] header, byte[] response) {
                            String res = new String(response);
                            Logger.d(TAG, "result-->" + res);
                            try {
                                NetInfo info = NetInfo.create(new JSONObject(res));
                                // Result 0 means success; the data field is parsed again as a JSON
                                // object holding flag and setting.
                                if (info.result == 0) {
                                    if (info.data != null) {
                                        JSONObject js = new JSONObject(info.data);
                                        // A malformed data object makes create return null, which
                                        // updateProtectView ignores.
                                        updateProtectView(LoginProtectInfo.create(js));
                                    } else {
                                        showErrmsg(info.msg);
                                    }
                                } else {
                                    showErrmsg(info.msg);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                // A response body that is not JSON is reported through showErrmsg
                                // without a server message.
                                showErrmsg(null);
                            }
                        }

                        @Override
                        public void onFinish() {
                            pbProgress.dismiss();
                        }
                    });
        }
    }

    /**
     * Turns a button's tag into the saved code "provinceCode.cityCode", or an empty string for the
     * placeholder province or an untagged button. Example: province 11 with city 3 gives "11.3"; a
     * whole province restored from the server with city code -1 gives "11.-1".
     */
    private String getCityInfo(Button btnCity) {
        String s = "";
        if (btnCity.getTag() != null) {
            Object[] city = (Object[]) btnCity.getTag();
            ProvinceInfo pInfo = (ProvinceInfo) city[0];
            CityInfo cInfo = (CityInfo) city[1];
            Logger.d(TAG, "save city->" + pInfo.name + ", " + cInfo.name);
            if (pInfo.code.equals("-1")) {
                s = "";
            } else {
                // Uses the city's own proCode, which equals the province code in every tag built
                // in this class.
                s = cInfo.proCode + "." + cInfo.code;
            }
        }
        return s;
    }

    /**
     * 保存用户设置的登录保护.
     */
    private void setLoginProtect() {
        // Builds the mode and place codes from the checkboxes and button tags and posts them; it
        // stops early with a toast when location mode has no place or neither box is checked.
        final TokenInfo tokenInfo = TokenInfo.getTokenInfo(this);
        if (tokenInfo != null) {
            if (pbProgress == null) {
                pbProgress = new ProgressDialog(this);
            }
            // The message is set on every call because the same dialog may still hold the loading
            // text.
            pbProgress.setMessage("正在保存设置, 请稍候...");
            String pt = "";
            String cc = "";
            // Whole-account mode sends "0" for both values; location mode sends "1" plus the place
            // list.
            if (cbFullProtect.isChecked()) {
                pt = "0";
                cc = "0";
            } else if (cbLocationProtect.isChecked()) {
                pt = "1";
                String cityInfo1 = getCityInfo(btnCity1);
                String cityInfo2 = getCityInfo(btnCity2);
                String cityInfo3 = getCityInfo(btnCity3);
                // Map keys remove duplicate codes, and removing the empty key drops unset slots.
                // Example: "11.3", "11.3" and "" leave one key, so cc becomes "11.3"; two distinct
                // places give "a_b" in HashMap order, not button order.
                HashMap<String, Integer> map = new HashMap<String, Integer>();
                map.put(cityInfo1, 0);
                map.put(cityInfo2, 0);
                map.put(cityInfo3, 0);
                map.remove("");
                Set<String> keySet = map.keySet();
                if (keySet.size() <= 0) {
                    ToastUtils.show(this, "请选择至少一个地点！");
                    return;
                }
                StringBuffer sb = new StringBuffer();
                for (String string : keySet) {
                    sb.append(string).append("_");
                }
                // Drops the trailing underscore; the key set is non-empty here, so the buffer
                // holds at least one code and one underscore.
                cc = sb.substring(0, sb.length() - 1);
                Logger.d(TAG, "save city code->" + cc);
            } else {
                ToastUtils.show(this, "请选择登录保护的方式！");
                return;
            }
            VDunAPI.getInstance(this).setLoginProtect(tokenInfo.uid, tokenInfo, pt, cc,
                    new ResponseHandler(this) {
                        @Override
                        public void onStart() {
                            pbProgress.show();
                        }

                        @Override
                        public void onSuccess(int responseCode, Header[] header, byte[] response) {
                            String res = new String(response);
                            Logger.d(TAG, "result save-->" + res);
                            try {
                                NetInfo info = NetInfo.create(new JSONObject(res));
                                if (info.result == 0) {
                                    ToastUtils.show(LoginProtectActivity.this, "保存成功!");
                                    // The screen closes only on a successful save; a failure
                                    // leaves it open for another try.
                                    finish();
                                } else {
                                    showErrmsg(info.msg);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                showErrmsg(null);
                            }
                        }

                        @Override
                        public void onFinish() {
                            pbProgress.dismiss();
                        }
                    });
        }
    }

    /**
     * Applies the server setting: flag 1 selects whole-account mode and blanks the buttons, flag 2
     * selects location mode and fills up to three buttons from the list in order, ignoring further
     * entries. Any other flag or a null value changes nothing.
     */
    private void updateProtectView(LoginProtectInfo protectInfo) {
        if (protectInfo != null) {
            if (protectInfo.flag == 1) {
                cbFullProtect.setChecked(true);
                cbLocationProtect.setChecked(false);
                btnCity1.setEnabled(false);
                btnCity2.setEnabled(false);
                btnCity3.setEnabled(false);
                btnCity1.setText(EMPTY_SYMBOL);
                btnCity2.setText(EMPTY_SYMBOL);
                btnCity3.setText(EMPTY_SYMBOL);
            } else if (protectInfo.flag == 2) {
                cbFullProtect.setChecked(false);
                cbLocationProtect.setChecked(true);
                btnCity1.setEnabled(true);
                btnCity2.setEnabled(true);
                btnCity3.setEnabled(true);
                btnCity1.setText(EMPTY_SYMBOL);
                btnCity2.setText(EMPTY_SYMBOL);
                btnCity3.setText(EMPTY_SYMBOL);
                if (protectInfo.list != null && !protectInfo.list.isEmpty()) {
                    int size = protectInfo.list.size();
                    for (int i = 0; i<size; i++) {
                        Integer[] integers = protectInfo.list.get(i);
                        // Codes arrive as numbers and are turned into strings to match the keys
                        // built from the asset.
                        String proCode = String.valueOf(integers[0]);
                        String cityCode = String.valueOf(integers[1]);
                        String province = mProvinceQuery.get(proCode);
                        String city = null;
                        // City code -1 stands for a whole province, so the button shows the
                        // province name and its tag keeps code "-1", which no real province's city
                        // list contains.
                        if (!"-1".equals(cityCode)) {
                            HashMap<String, String> hashMap = mCityQuery.get(proCode);
                            city = hashMap.get(cityCode);
                        } else {
                            city = province;
                        }
                        switch (i) {
                            case 0:
                                btnCity1.setText(city);
                                // These tags are built directly, so neither wheel nor the
                                // remembered positions move until the button is tapped.
                                btnCity1.setTag(new Object[] {new ProvinceInfo(province, proCode),
                                        new CityInfo(city, cityCode, proCode)});
                                break;
                            case 1:
                                btnCity2.setText(city);
                                btnCity2.setTag(new Object[] {new ProvinceInfo(province, proCode),
                                        new CityInfo(city, cityCode, proCode)});
                                break;
                            case 2:
                                btnCity3.setText(city);
                                btnCity3.setTag(new Object[] {new ProvinceInfo(province, proCode),
                                        new CityInfo(city, cityCode, proCode)});
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Makes the province at index active, swaps in its city list and restores that province's
     * remembered city position.
     */
    private void updateCities(AbstractWheel city, int index) {
        mActiveProvince = index;
        CityAdapter adapter = new CityAdapter(LoginProtectActivity.this,
                cityMap.get(provinceList.get(index)));
        city.setViewAdapter(adapter);
        city.setCurrentItem(mActiveCities[index]);
    }

    /**
     * Handles the three city buttons and the two checkboxes: a city button opens the picker,
     * becomes the target, and its tag moves both wheels to its saved province and city.
     */
    @Override
    public void onClick(View v) {
        isSettingChanged = true;
        switch (v.getId()) {
            case R.id.btn_city_1:
                llLocationPicker.setVisibility(View.VISIBLE);
                mCurrentBtn = 0;
                break;
            case R.id.btn_city_2:
                llLocationPicker.setVisibility(View.VISIBLE);
                mCurrentBtn = 1;
                break;
            case R.id.btn_city_3:
                llLocationPicker.setVisibility(View.VISIBLE);
                mCurrentBtn = 2;
                break;
            default:
                break;
        }
        // Only the city buttons open the picker; a checkbox may have closed it.
        isChooseShow = llLocationPicker.getVisibility() == View.VISIBLE;
        if (v.getTag() != null) {
            Object[] info = (Object[]) v.getTag();
            ProvinceInfo province = (ProvinceInfo) info[0];
            CityInfo city = (CityInfo) info[1];
            Logger.d(TAG, "province-->" + province.name + "; city-->" + city.name);
            // indexOf and the map lookup match by code through equals, so tags rebuilt from server
            // data still find the asset's entries; -1 means not found.
            int posIndex = provinceList.indexOf(info[0]);
            int cityIndex = cityMap.get(province).indexOf(city);
            // An unknown province code leaves the province wheel where it is.
            if (posIndex != -1) {
                mProvincePicker.setCurrentItem(posIndex);
            }
            // The city list is set here too, so the city wheel matches the tagged province even
            // when moving the province wheel raised no change.
            CityAdapter adapter = new CityAdapter(LoginProtectActivity.this,
                    cityMap.get(province));
            mCityPicker.setViewAdapter(adapter);
            // A tag whose city code is "-1" (a whole province restored from the server) is not in
            // any city list. In that case the city wheel keeps its current position, and the
            // button keeps the whole province that the province wheel's move wrote over.
            if (cityIndex != -1) {
                mCityPicker.setCurrentItem(cityIndex);
            } else {
                v.setTag(info);
                ((Button) v).setText(city.name);
            }
        }

    }

    /**
     * Back first closes an open picker, then asks to save if something changed; only otherwise
     * does the default back handling run.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (isChooseShow) {
                llLocationPicker.setVisibility(View.GONE);
                isChooseShow = false;
                return true;
            }else if(isSettingChanged) {
                showAlertDialog();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Save tries to store the setting and closes only when the server accepts it; the other button
     * closes the screen and drops the changes.
     */
    private void showAlertDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("警告");
        builder.setMessage("登录保护地已修改，是否保存？");
        builder.setPositiveButton("保存", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                setLoginProtect();
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Reads provinceList on every call, so it reflects the list as loaded by initData.
     */
    private class ProvinceAdapter extends AbstractWheelTextAdapter {
        protected ProvinceAdapter(Context context) {
            super(context);
        }

        @Override
        public int getItemsCount() {
            return provinceList.size();
        }

        @Override
        protected CharSequence getItemText(int index) {
            return provinceList.get(index).name;
        }
    }

    /**
     * Holds one province's city list; a new adapter is created whenever the city wheel switches
     * province.
     */
    private class CityAdapter extends AbstractWheelTextAdapter {
        ArrayList<CityInfo> cityList;

        protected CityAdapter(Context context, ArrayList<CityInfo> cityList) {
            super(context);
            this.cityList = cityList;
        }

        @Override
        public int getItemsCount() {
            return cityList.size();
        }

        @Override
        protected CharSequence getItemText(int index) {
            return cityList.get(index).name;
        }
    }

    /**
     * A province is identified by its code alone: equals and hashCode ignore the name, which lets
     * it serve as a cityMap key and an indexOf target.
     */
    public static class ProvinceInfo {
        public static Comparator<ProvinceInfo> comparator = new Comparator<ProvinceInfo>() {
            @Override
            public int compare(ProvinceInfo lhs, ProvinceInfo rhs) {
                // Codes must parse as integers, or compare throws NumberFormatException.
                int lcode = Integer.parseInt(lhs.code);
                int rcode = Integer.parseInt(rhs.code);
                return lcode - rcode;
            }
        };
        public String name = EMPTY_SYMBOL;
        public String code = "-1";

        public ProvinceInfo() {
        }

        public ProvinceInfo(String name, String code) {
            this.name = name;
            this.code = code;
        }

        @Override
        public int hashCode() {
            return code.hashCode();
        }

        @Override
        public boolean equals(Object o) {
            if (o == null || !(o instanceof ProvinceInfo)) {
                return false;
            }
            ProvinceInfo other = (ProvinceInfo) o;
            return code.equals(other.code);
        }
    }

    /**
     * A city is identified by its province code plus its own code; the name takes no part in
     * equality.
     */
    public static class CityInfo {
        public static Comparator<CityInfo> comparator = new Comparator<CityInfo>() {
            @Override
            public int compare(CityInfo lhs, CityInfo rhs) {
                int lcode = Integer.parseInt(lhs.code);
                int rcode = Integer.parseInt(rhs.code);
                return lcode - rcode;
            }
        };
        public String name = EMPTY_SYMBOL;
        public String code = "-1";
        public String proCode = "-1";

        public CityInfo() {
        }

        public CityInfo(String name, String code, String proCode) {
            this.name = name;
            this.code = code;
            this.proCode = proCode;
        }

        @Override
        public int hashCode() {
            // The two codes are joined for the hash while equals compares them separately, so
            // proCode "1" with code "23" and proCode "12" with code "3" only share a hash value.
            return (proCode + code).hashCode();
        }

        @Override
        public boolean equals(Object o) {
            if (o == null || !(o instanceof CityInfo)) {
                return false;
            }
            CityInfo other = (CityInfo) o;
            return proCode.equals(other.proCode) && code.equals(other.code);
        }
    }

    /**
     * Holds the server's mode flag and a list of [province code, city code] pairs.
     */
    public static class LoginProtectInfo {
        public int flag; // 1-全地域登录保护，2-选择地域登录保护
        public ArrayList<Integer[]> list; // p-省code值，c-市code值

        /**
         * Returns null when flag or setting is missing or of the wrong type, because JSONObject
         * getters throw; an empty setting array gives an empty list.
         */
        public static LoginProtectInfo create(JSONObject json) {
            LoginProtectInfo info;
            try {
                info = new LoginProtectInfo();
                info.flag = json.getInt("flag");
                JSONArray array = json.getJSONArray("setting");
                ArrayList<Integer[]> list = new ArrayList<Integer[]>();
                if (array != null && array.length() > 0) {
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject jo = array.getJSONObject(i);
                        int proCode = jo.getInt("p");
                        int cityCode = jo.getInt("c");
                        list.add(new Integer[] {proCode, cityCode});
                    }
                }
                info.list = list;
            } catch (JSONException e) {
                e.printStackTrace();
                info = null;
            }
            return info;
        }
    }
}
