package rs.tp.msharpchat.payment;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import rs.tp.msharpchat.database.DatabaseManager;
import rs.tp.msharpchat.payment.adapters.ItemDetailImageAdapter;
import rs.tp.msharpchat.payment.adapters.ItemImagesRecyclerViewAdapter;
import rs.tp.msharpchat.payment.helper.CenterSmoothScroller;
import rs.tp.msharpchat.payment.model.PaymentDataDto;
import rs.tp.msharpchat.payment.model.Variant;
import rs.tp.msharpchat.payment.model.VariantOption;
import rs.tp.msharpchat.payment.model.Variants;
import rs.tp.snapi.R;

//  ----------------------CUSTOMER----------------------

public class CustomerPaymentActivityStaticQr extends AppCompatActivity {

    private TextView item;

    private List<Variant> variantsInStock;
    private ChipGroup filtersChipGroup;
    private ChipGroup availableItemsChipGroup;
    /**
     * Null whenever no available-item chip is checked.
     */
    private String mSelectedVariantId = null;

    private SharedPreferences sharedPreferences;
    private SharedPreferences.Editor editor;

    public String variantID;

    /**
     * Maps attribute name to its chosen value. Removing an attribute removes its filter.
     */
    private HashMap<String, String> selectedVariants = new HashMap<>();
    private List<String> variantsInStockText = new ArrayList<>();

    private PaymentDataDto paymentData;
    private DatabaseManager db;

    /**
     * Builds one labelled chip row per attribute. variantAttributeName and variantAttributeValue
     * are parallel lists, and each value entry is a comma-separated list of options.
     */
    private void setFilters (String trxType,
                             List<String> variantAttributeName,
                             List<String> variantAttributeValue) {

        CardView cv_variants_with_attributes =  findViewById(R.id.cv_variants_with_attributes);

        // Only "multi_variant" builds filters. A null or any other type hides the card.
        if (trxType != null && trxType.equals("multi_variant")) {
            // draw Filter chips here
            Log.d("CPASQC", "multi_variant" + " - N: "  + variantAttributeName.toString()
                    + " V: " + variantAttributeValue.toString());

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT);

            LinearLayout llProductNewItem = findViewById(R.id.ll_product_new_item);
            llProductNewItem.setOrientation(LinearLayout.VERTICAL);

            //-----FILTER HEADING-----//
            final TextView filtersHeading = new TextView(getApplicationContext());
            filtersHeading.setText("Filter variants");
            filtersHeading.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.snapi_darkBlue));
            filtersHeading.setTextSize(16);
            filtersHeading.setTypeface(null, Typeface.BOLD);

            filtersHeading.setPadding(0, 0, 0, 12);
            llProductNewItem.addView(filtersHeading);
            //-----/FILTER HEADING-----//


            for (int i = 0; i < variantAttributeValue.size(); i++) {

                LinearLayout perFilterLayout = new LinearLayout(getApplicationContext());
                LinearLayout.LayoutParams parms = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT);

                perFilterLayout.setOrientation(LinearLayout.VERTICAL);
                llProductNewItem.addView(perFilterLayout);

                final TextView filterName = new TextView(getApplicationContext());
                filterName.setText(variantAttributeName.get(i));

                filterName.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.snapi_darkBlue));
                filterName.setTextSize(12);
                filterName.setTypeface(null, Typeface.BOLD);

                filterName.setPadding(0, 2, 0, 0);
                perFilterLayout.addView(filterName);

                // Values are split on bare commas without trimming, so "Red, Blue" yields the
                // chips "Red" and " Blue".
                List<String> filterOption = Arrays.asList(variantAttributeValue.get(i).split(","));

                // A new group is made for each attribute, with single selection, so at most one
                // value per attribute is checked. The field ends up holding only the last group.
                filtersChipGroup = new ChipGroup(this);
                perFilterLayout.addView(filtersChipGroup);

                filtersChipGroup.setOnCheckedChangeListener(new ChipGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(ChipGroup group, int checkedId) {
                        Chip chip = group.findViewById(checkedId);
                    }
                });

                for (int j = 0; j < filterOption.size(); j++) {

                    // Inflated with no parent, so the chip's root layout attributes are not
                    // applied until the group lays it out.
                    Chip chip = (Chip) LayoutInflater.from(this).inflate(R.layout.chip_filter_item, null, false);
                    chip.setText(filterOption.get(j));
                    // ChipGroup tracks the checked chip by view id, so each chip needs its own
                    // generated id for single selection to work.
                    chip.setId(ViewCompat.generateViewId());
                    chip.setCloseIconVisible(false);

                    chip.setOnCheckedChangeListener(changeListener);

                    chip.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            String attributeName = "";
                            Chip curChip = ((Chip) v);
                            boolean active = ((Chip) v).isChecked();
                            String clickedFilter = curChip.getText().toString();

                            // This searches every attribute for the clicked text, comparing
                            // trimmed options. break leaves only the inner loop, so if a value
                            // appears under several attributes, the last one found supplies
                            // attributeName and the stored value.
                            for (int i = 0; i < variantAttributeValue.size(); i++) {
                                List<String> filterOption = Arrays.asList(variantAttributeValue.get(i).split(","));
                                for (int j = 0; j < filterOption.size(); j++) {
                                   if (filterOption.get(j).trim().equals(clickedFilter)) {
                                       attributeName = variantAttributeName.get(i);
                                       //--------------------------SHARED PREFERENCES-----------------------------------------//
                                       editor.putString("variantID", filterOption.get(j));
                                       editor.apply();
                                       break;
                                   }
                                }
                            }

                            // apply() updates the in-memory preferences at once, so this read sees
                            // the value just put. "id" comes back only when nothing was ever
                            // stored.
                            variantID = sharedPreferences.getString("variantID", "id");

                            long orderId = db.updateHistoryVariant(paymentData.getOrderId(), variantID);
                            // -1 from updateHistoryVariant is treated as no row updated.
                            if (orderId != -1)
                                Log.d("CPASQC", paymentData.getTransactionType());
                            else {
                                Log.d("CPASQC", "history item not added");
                            }

                            //--------------------------/SHARED PREFERENCES-----------------------------------------//

                            if (active) {
                                selectedVariants.put(attributeName, clickedFilter);

                                for (int i = 0; i < variantsInStockText.size(); i++) {
                                    // contains() matches by substring anywhere in the chip text.
                                    // Every chip is unchecked first, so a hidden chip never stays
                                    // selected.
                                    if (variantsInStockText.get(i).contains(clickedFilter)) {
                                        ((Chip)availableItemsChipGroup.getChildAt(i)).setChecked(false);
                                        availableItemsChipGroup.getChildAt(i).setEnabled(true);
                                        availableItemsChipGroup.getChildAt(i).setVisibility(View.VISIBLE);
                                    } else {
                                        ((Chip)availableItemsChipGroup.getChildAt(i)).setChecked(false);
                                        availableItemsChipGroup.getChildAt(i).setEnabled(false);
                                        availableItemsChipGroup.getChildAt(i).setVisibility(View.GONE);
                                    }
                                }

                            }
                            else {
                                selectedVariants.remove(attributeName);
                                // With no filter left, every chip is shown again.
                                // variantsInStock.size() equals the number of available-item
                                // chips.
                                if (selectedVariants.isEmpty()) {
                                    // no selected filters - show all
                                    for (int i = 0; i < variantsInStock.size(); i++) {
                                        ((Chip)availableItemsChipGroup.getChildAt(i)).setChecked(false);
                                        availableItemsChipGroup.getChildAt(i).setEnabled(true);
                                        availableItemsChipGroup.getChildAt(i).setVisibility(View.VISIBLE);
                                    }

                                }
                                else {
                                    for (int i = 0; i < variantsInStockText.size(); i++) {
                                        // Each outer pass repeats the same walk over the map, and
                                        // every entry overwrites the chip's state. A chip's final
                                        // state therefore follows the last entry visited, and
                                        // HashMap visits entries in no fixed order.
                                        for (int j = 0; j < selectedVariants.size(); j++) {
                                            for (Map.Entry<String, String> m :selectedVariants.entrySet()){
                                                if (variantsInStockText.get(i).contains(m.getValue())) {
                                                    ((Chip)availableItemsChipGroup.getChildAt(i)).setChecked(false);
                                                    availableItemsChipGroup.getChildAt(i).setEnabled(true);
                                                    availableItemsChipGroup.getChildAt(i).setVisibility(View.VISIBLE);
                                                } else {
                                                    ((Chip)availableItemsChipGroup.getChildAt(i)).setChecked(false);
                                                    availableItemsChipGroup.getChildAt(i).setEnabled(false);
                                                    availableItemsChipGroup.getChildAt(i).setVisibility(View.GONE);

                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    });

                    filtersChipGroup.addView(chip);
                    filtersChipGroup.setSingleSelection(true);
                }
            }
        } else {
            cv_variants_with_attributes.setVisibility(View.GONE);
            Log.d("CPASQC", "basic");
        }
    }

    /**
     * Position 0 of each spinner holds the attribute name as a heading, followed by that
     * attribute's values.
     */
    private void populateSpinnersDynamically(List<String> variantAttributeName,
                                            List<String> variantAttributeValue) {

        LinearLayout linear=new LinearLayout(getApplicationContext());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);

        for (int  i = 0; i < variantAttributeName.size(); i++) {

             Spinner spin = new Spinner(getApplicationContext());

             List<String> variantItems = new ArrayList<String>();
             variantItems.add(variantAttributeName.get(i));
             variantItems.addAll(Arrays.asList(variantAttributeValue.get(i).split(",")));

             ArrayAdapter<String> adapter = new ArrayAdapter<String>(getApplicationContext(),
                     android.R.layout.simple_spinner_item, variantItems);
             adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
             spin.setAdapter(adapter);

             spin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                 @Override
                 public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                     // Position 0 is the heading entry, not a value.
                     if (pos == 0) {
                           Log.d("CPASQC", "onItemSelected position == 0");
                     }
                     else {
                           Log.d("CPASQC", "onItemSelected position != 0");
                     }
                 }

                 @Override
                 public void onNothingSelected(AdapterView<?> parent) {
                    Log.d("CPASQC", "onNothingSelected");
                    Toast.makeText(CustomerPaymentActivityStaticQr.this, "onNothingSelected", Toast.LENGTH_SHORT).show();
                 }
             });

             spin.setLayoutParams(params);
             linear.addView(spin);
        }
    }

    /**
     * Builds one chip per in-stock variant under "Available items", or hides both variant cards
     * when the type is not "multi_variant".
     */
    private void setInitialVariants (String trxType,
                                     Variants variants,
                                     List<String> variantAttributeName) {

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);

        LinearLayout llVariantNewItem = findViewById(R.id.ll_variant_new_item);
        llVariantNewItem.setOrientation(LinearLayout.VERTICAL);

        CardView cv_product_new_item =  findViewById(R.id.cv_product_new_item);

        if (trxType != null && trxType.equals("multi_variant")) {

            int numberOfVariants = variants.getVariant().size();
            // This reads the first variant, so the list must not be empty even though the count is
            // only logged.
            int numberOfVariantOptions = variants.getVariant().get(0).getVariantOptions().getVariantOption().size();
            int numberOfAttributes = variantAttributeName.size();

            Log.d("CPASQC", "numberOfVariants: " + numberOfVariants);
            Log.d("CPASQC", "numberOfVariantOptions: " + numberOfVariantOptions);
            Log.d("CPASQC", "numberOfAttributes: " + numberOfAttributes);

            List<Integer> variantsInStockIndex = new ArrayList<>();
            variantsInStock = new ArrayList<>();
            String variantIDs = "";

            for (int j = 0; j < variants.getVariant().size(); j++) {
                // Stock is parsed as an integer, so a non-numeric value throws here. Only stock
                // above zero gets a chip.
                if (Integer.parseInt(variants.getVariant().get(j).getStock()) > 0) {
                    variantsInStock.add(variants.getVariant().get(j));
                    // The original position is kept alongside each in-stock variant because the
                    // option offset below is computed from it, not from the position among
                    // in-stock variants.
                    variantsInStockIndex.add(j);
                    variantIDs = variantIDs + " " + variants.getVariant().get(j).getID();
                }
            }

            Log.d("CPASQC", "numberOfVariantsInStock: " + variantsInStock.size());

            llVariantNewItem.setVisibility(View.VISIBLE);

            //-----AVAILABLE VARIANTS HEADING-----//
            final TextView variantItemsHeading = new TextView(getApplicationContext());
            variantItemsHeading.setText("Available items");
            variantItemsHeading.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.snapi_darkBlue));
            variantItemsHeading.setTextSize(16);
            variantItemsHeading.setTypeface(null, Typeface.BOLD);

            variantItemsHeading.setPadding(0, 0, 0, 12);
            llVariantNewItem.addView(variantItemsHeading);
            //-----/AVAILABLE VARIANTS HEADING-----//

            availableItemsChipGroup = new ChipGroup(this);
            llVariantNewItem.addView(availableItemsChipGroup);

            availableItemsChipGroup.setOnCheckedChangeListener(new ChipGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(ChipGroup group, int checkedId) {
                    Chip chip = group.findViewById(checkedId);
                    if (chip != null) {
                        Log.d("CPASQC", "OnCheckedChangeListener" + chip.getText().toString());

                        String selectedVariant = chip.getText().toString();
                        // When there is no comma, indexOf gives -1 and the substring is the whole
                        // text. Otherwise the price is dropped and the leading space kept, for
                        // example "1200 RSD, Red, M" gives " Red, M".
                        int idx = selectedVariant.indexOf(",");
                        String output = selectedVariant.substring(idx + 1);

                        Log.d("CPASQC", "OnCheckedChangeListener " + output);

                    }
                }
            });

            for (int i = 0; i < variantsInStock.size(); i++) {
                Chip availableItem = (Chip) LayoutInflater.from(this).inflate(R.layout.chip_available_item, null, false);

                // options are laid out per variant, numberOfAttributes at a time:
                //0,1,2
                //3,4,5
                //6,7,8
                //9,10,11

                int qq = 0;
                StringBuilder returnedString = new StringBuilder();
                for (int j = 0; j < numberOfAttributes; j++) {
                    // Each variant's option list is read as one flat table holding
                    // numberOfAttributes entries per variant, offset by the variant's original
                    // position. With 3 attributes, the variant at original index 2 reads options
                    // 6, 7 and 8, so that list must hold at least (index + 1) * numberOfAttributes
                    // entries.
                    qq = variantsInStockIndex.get(i) * numberOfAttributes + j;
                    returnedString.append(variantsInStock.get(i).getVariantOptions().getVariantOption().get(qq).getValue()).append(", ");

                }
                String varID = variantsInStock.get(i).getID();
                // Deleting the comma at the end of the string
                String result = returnedString.toString();
                // Strips the trailing ", " left by the loop. For example "Red, M, " becomes "Red,
                // M". This needs at least one attribute, or the cut runs past the start of an
                // empty string.
                result = result.substring(0, result.length() - 2);
                // The chip text is "<gross price> RSD, <values>", for example "1200 RSD, Red, M".
                // The filter chips match against this whole string, price included.
                String valueOfChip = variantsInStock.get(i).getPriceGross() + " RSD, " + result;

                String finalValueOfChip = valueOfChip;
                // variantsInStockText is filled in the same order the chips are added, so entry i
                // always describes child i of availableItemsChipGroup. The filter handlers rely on
                // that pairing.
                variantsInStockText.add(finalValueOfChip);
                availableItem.setText(finalValueOfChip);
                availableItem.setId(ViewCompat.generateViewId());
                availableItem.setCloseIconVisible(false);

                availableItem.setOnCheckedChangeListener(changeListener);

                // Each listener keeps the ID of its own variant.
                String finalVarID = varID;
                availableItem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        Chip curChip = ((Chip) v);
                        boolean active = ((Chip) v).isChecked();
                        String clickedVariant = curChip.getText().toString();

                        if (!active) {
                            // Tapping the checked chip again unchecks it and clears the selection.
                            // A null value means no variant is chosen.
                            mSelectedVariantId = null;
                        }
                        else {
                            mSelectedVariantId = finalVarID;
                        }
                    }
                });

                availableItemsChipGroup.addView(availableItem);
                availableItemsChipGroup.setSingleSelection(true);
            }

        } else {
            Log.d("CPASQC", "basic");
            llVariantNewItem.setVisibility(View.GONE);
            cv_product_new_item.setVisibility(View.GONE);
        }
    }

    // -------------------------ITEM DETAILS IMAGE DIALOG-------------------------//
    private void popupDetailsInitialization() {

        // Shows the item details popup: name, price, stock, HTML description and a thumbnail grid
        // that opens the image preview.
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View viewExit = Objects.requireNonNull(inflater).inflate(R.layout.item_details, null);

        final PopupWindow popupWindow = new PopupWindow(viewExit,  ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);

        // The anchor view only supplies the window token. The popup is centred on screen.
        popupWindow.showAtLocation(item, Gravity.CENTER, 0, 0);
        // This must run after showAtLocation. Only once the popup window has been added does its
        // root view carry WindowManager.LayoutParams that can be cast and updated.
        dimBehind(popupWindow, 0.8f);
        popupWindow.setOutsideTouchable(true);
        viewExit.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) { //consuming touch events within popup view
                return true;
            }
        });

        TextView item_label = viewExit.findViewById(R.id.tv_item);
        TextView price = viewExit.findViewById(R.id.tv_price);
        TextView stock_count = viewExit.findViewById(R.id.tv_stock_count);
        TextView tv_description = viewExit.findViewById(R.id.tv_description);
        item_label.setText(paymentData.getPaymentItem());
        price.setText(paymentData.getAmount() + " RSD");
        stock_count.setText(paymentData.getStockCount() + " in stock");

        // FROM_HTML_MODE_COMPACT needs API 24. Older releases only have the single-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            tv_description.setText(Html.fromHtml(paymentData.getDescription(), Html.FROM_HTML_MODE_COMPACT));
        } else {
            tv_description.setText(Html.fromHtml(paymentData.getDescription()));
        }

        ImageView exitButton = viewExit.findViewById(R.id.exit_button);
        exitButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });

        List<String> imgUrls = paymentData.getThumbnails();
        final GridView gridView = viewExit.findViewById(R.id.grid_view);

        gridView.setAdapter(new ItemDetailImageAdapter(this, imgUrls, paymentData.getPaymentItem()));
        gridView.setOnItemClickListener((parent, view, position, id) -> {
            Log.d("CPASQC", "clk: " + imgUrls.get(position));
            popupImageInitialization(position);
        });
    }

    // -------------------------/ITEM DETAILS IMAGE DIALOG-------------------------//

    // -------------------------ITEM IMAGE DIALOG-------------------------//
    private void popupImageInitialization(int idx) {

        // Shows the image preview popup, opened at the grid position that was tapped.
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View viewExit = Objects.requireNonNull(inflater).inflate(R.layout.item_image_preview, null);

        // Both sides use the screen width, so the popup is square. A 1080 px wide screen gives 720
        // x 720.
        int width = (int)(Resources.getSystem().getDisplayMetrics().widthPixels/1.5);
        int height = (int)(Resources.getSystem().getDisplayMetrics().widthPixels/1.5);

        final PopupWindow popupWindow = new PopupWindow(viewExit, width, height, true);

        popupWindow.showAtLocation(item, Gravity.CENTER, 0, 0);
        dimBehind(popupWindow, 0.9f);
        popupWindow.setOutsideTouchable(true);

        viewExit.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) { //consuming touch events within popup view
                return true;
            }
        });

        List<String> imgThumbnails = new ArrayList<>();
        // The preview list holds a single thumbnail.
        imgThumbnails.add(paymentData.getImagesThumb());
        recyclerViewInitialisation(viewExit, imgThumbnails, this, idx);
    }

    private void recyclerViewInitialisation(View rootView, List<String> imgUrls, Context context, int idx) {

        RecyclerView recyclerView = rootView.findViewById(R.id.item_recyclerView);
        recyclerView.setHasFixedSize(true);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this, RecyclerView.VERTICAL, false) {
            @Override
            public boolean checkLayoutParams(RecyclerView.LayoutParams lp) {
                return true;
            }
        };

        recyclerView.setLayoutManager(linearLayoutManager);

        ItemImagesRecyclerViewAdapter adapter = new ItemImagesRecyclerViewAdapter(imgUrls, context, paymentData.getPaymentItem());

        recyclerView.setAdapter(adapter);
        // The jump brings the target into range at once. The smooth scroller then settles on the
        // same position.
        recyclerView.scrollToPosition(idx);
        RecyclerView.SmoothScroller smoothScroller = new CenterSmoothScroller(recyclerView.getContext());
        smoothScroller.setTargetPosition(idx);
        Objects.requireNonNull(recyclerView.getLayoutManager()).startSmoothScroll(smoothScroller);
    }

    // -------------------------/ITEM IMAGE DIALOG-------------------------//
    // FUNCTIONS
    //-----------------------------------
    public static void dimBehind(PopupWindow popupWindow, float value) {
        // Dims everything behind a popup that is already showing. value is the dim amount, from 0
        // (none) to 1 (fully dark).
        View container = popupWindow.getContentView().getRootView();
        WindowManager wm = (WindowManager)popupWindow.getContentView().getContext().getSystemService(Context.WINDOW_SERVICE);
        WindowManager.LayoutParams p = (WindowManager.LayoutParams)container.getLayoutParams();
        p.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        p.dimAmount = value;
        wm.updateViewLayout(container, p);
    }
    //-----------------------------------
}
//  ----------------------/CUSTOMER----------------------
