/*
 * Builds fixed sample variant data: two index-aligned lists of attribute names and comma-separated
 * value choices, four Variant objects that each carry one chosen value per attribute, and a type
 * string. Every call constructs new objects, so separate callers never share instances. The option
 * values used in the variants come from the value lists; for example, all four variants use
 * "Leather" for "Material".
 */
package rs.tp.msharpchat.payment.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import rs.tp.msharpchat.payment.model.Variant;
import rs.tp.msharpchat.payment.model.VariantOption;
import rs.tp.msharpchat.payment.model.VariantOptions;
import rs.tp.msharpchat.payment.model.Variants;

public class MockVariantData {


    /**
     * Index i of this list pairs with index i of setMockVariantAttributeValues; for example,
     * "Boja" at index 1 pairs with "Blue,Beige,Black". Arrays.asList returns a fixed-size list, so
     * add or remove throws UnsupportedOperationException.
     */
    public static List<String> setMockVariantAttributeNames() {
        List<String> variantAttNames;
        variantAttNames = Arrays.asList("Material", "Boja", "Prilika", "Sezona", "Velicina");
        return variantAttNames;
    }

    public static List<String> setMockVariantAttributeValues() {
        List<String> variantAttValues;
        // Each entry is a single string of values separated by commas, and a consumer must split
        // it itself; the last entry splits into three sizes. A value containing a slash, such as
        // "Jesen/Zima", is one value.
        variantAttValues = Arrays.asList("Leather,Fabric", "Blue,Beige,Black", "Casual", "Jesen/Zima", "0-3 meseca,12-18 meseci,2-3 godine");
        return variantAttValues;
    }

    /**
     * Gives each of the four variants its own list of five VariantOption objects, always in the
     * same attribute order. Each id always pairs with the same attribute name: "3" Material, "5"
     * Boja, "6" Prilika, "7" Sezona, "4" Velicina. The variants differ only in color and size:
     * Blue, Beige and Black at "12-18 meseci", and Black at "2-3 godine". Neither "Fabric" nor
     * "0-3 meseca" from the value list appears in any variant.
     */
    public static Variants setInitialMockVariants() {
        // Variant attributes
        VariantOption variantOption1 = new VariantOption("3", "Material", "Leather");
        VariantOption variantOption2 = new VariantOption("5", "Boja", "Blue");
        VariantOption variantOption3 = new VariantOption("6", "Prilika", "Casual");
        VariantOption variantOption4 = new VariantOption("7", "Sezona", "Jesen/Zima");
        VariantOption variantOption5 = new VariantOption("4", "Velicina", "12-18 meseci");
        List<VariantOption> variantOptions = new ArrayList<>();
        variantOptions.add(variantOption1);
        variantOptions.add(variantOption2);
        variantOptions.add(variantOption3);
        variantOptions.add(variantOption4);
        variantOptions.add(variantOption5);
        VariantOptions variantOptions0123 = new VariantOptions(variantOptions);

        VariantOption v1variantOption1 = new VariantOption("3", "Material", "Leather");
        VariantOption v1variantOption2 = new VariantOption("5", "Boja", "Beige");
        VariantOption v1variantOption3 = new VariantOption("6", "Prilika", "Casual");
        VariantOption v1variantOption4 = new VariantOption("7", "Sezona", "Jesen/Zima");
        VariantOption v1variantOption5 = new VariantOption("4", "Velicina", "12-18 meseci");
        List<VariantOption> v1variantOptions = new ArrayList<>();
        v1variantOptions.add(v1variantOption1);
        v1variantOptions.add(v1variantOption2);
        v1variantOptions.add(v1variantOption3);
        v1variantOptions.add(v1variantOption4);
        v1variantOptions.add(v1variantOption5);
        VariantOptions variantOptions0164 = new VariantOptions(v1variantOptions);

        VariantOption v2variantOption1 = new VariantOption("3", "Material", "Leather");
        VariantOption v2variantOption2 = new VariantOption("5", "Boja", "Black");
        VariantOption v2variantOption3 = new VariantOption("6", "Prilika", "Casual");
        VariantOption v2variantOption4 = new VariantOption("7", "Sezona", "Jesen/Zima");
        VariantOption v2variantOption5 = new VariantOption("4", "Velicina", "12-18 meseci");
        List<VariantOption> v2variantOptions = new ArrayList<>();
        v2variantOptions.add(v2variantOption1);
        v2variantOptions.add(v2variantOption2);
        v2variantOptions.add(v2variantOption3);
        v2variantOptions.add(v2variantOption4);
        v2variantOptions.add(v2variantOption5);
        VariantOptions variantOptions0214 = new VariantOptions(v2variantOptions);

        VariantOption v3variantOption1 = new VariantOption("3", "Material", "Leather");
        VariantOption v3variantOption2 = new VariantOption("5", "Boja", "Black");
        VariantOption v3variantOption3 = new VariantOption("6", "Prilika", "Casual");
        VariantOption v3variantOption4 = new VariantOption("7", "Sezona", "Jesen/Zima");
        VariantOption v3variantOption5 = new VariantOption("4", "Velicina", "2-3 godine");
        List<VariantOption> v3variantOptions = new ArrayList<>();
        v3variantOptions.add(v3variantOption1);
        v3variantOptions.add(v3variantOption2);
        v3variantOptions.add(v3variantOption3);
        v3variantOptions.add(v3variantOption4);
        v3variantOptions.add(v3variantOption5);
        VariantOptions variantOptions0234 = new VariantOptions(v3variantOptions);

        List<Variant> variantList = new ArrayList<>();

        // Variants 1 and 2 differ only in id and options, and variants 3 and 4 pass "20" where the
        // first two pass "30". All four pass null as the second argument.
        Variant variant1 = new Variant( "10000690", null,
                "30", "on", "91,67", "110", variantOptions0123,
                "visible", "true");
        Variant variant2 = new Variant( "10000696", null,
                "30", "on", "91,67", "110", variantOptions0164,
                "visible", "true");
        Variant variant3 = new Variant( "10000702", null,
                "20", "on", "91,67", "110", variantOptions0214,
                "visible", "true");
        Variant variant4 = new Variant( "10000704", null,
                "20", "on", "91,67", "110", variantOptions0234,
                "visible", "true");

        // ArrayList keeps insertion order, so the Variants object sees the variants in id order.
        variantList.add(variant1);
        variantList.add(variant2);
        variantList.add(variant3);
        variantList.add(variant4);

        Variants variants = new Variants(variantList);

        return variants;
    }

    /**
     * Returns a constant, and it is the same string on every call.
     */
    public static String setMockType() {
        return "multi_variant";
    }



}
