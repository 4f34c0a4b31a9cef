/*
 * Maps a card brand string to its visuals: a gradient drawable built in code, a background
 * drawable resource and a logo drawable resource. Each gradient method builds a new
 * GradientDrawable from brand color resources resolved against the given Context, and all of them
 * read the shared static orientation. The three set methods switch on the exact, case-sensitive
 * brand string. Any unmatched name falls back to the unknown-brand visuals, so every non-null name
 * gets a value.
 */
package rs.tp.msharpchat.payment.helper;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;

import androidx.core.content.ContextCompat;

import rs.tp.snapi.R;

public class CardBrandVisuals {
    /**
     * This field is read at each gradient call, so assigning a different orientation changes every
     * gradient built afterwards. BL_TR runs the colors from the bottom-left corner to the
     * top-right.
     */
    public static GradientDrawable.Orientation orientation = GradientDrawable.Orientation.BL_TR;

    /**
     * The colors are spaced evenly along the gradient, so with six stops each of the five bands
     * covers a fifth of the span. Here the fade runs from yellow through lighter tints into blue.
     */
    public static GradientDrawable getVisaGradientDrawable(Context context) {
        return new GradientDrawable(orientation, new int[] {
                ContextCompat.getColor(context, R.color.visa_brand_yellow),
                ContextCompat.getColor(context, R.color.visa_brand_yellow_light60),
                ContextCompat.getColor(context, R.color.visa_brand_yellow_light80),
                ContextCompat.getColor(context, R.color.visa_brand_blue_light80),
                ContextCompat.getColor(context, R.color.visa_brand_blue_light60),
                ContextCompat.getColor(context, R.color.visa_brand_blue)
        });
    }

    public static GradientDrawable getMasterCardGradientDrawable(Context context) {
        return new GradientDrawable(orientation, new int[] {
                ContextCompat.getColor(context, R.color.mastercard_brand_red),
                ContextCompat.getColor(context, R.color.mastercard_brand_red_light60),
                ContextCompat.getColor(context, R.color.mastercard_brand_red_light80),
                ContextCompat.getColor(context, R.color.mastercard_brand_yellow_light80),
                ContextCompat.getColor(context, R.color.mastercard_brand_yellow_light60),
                ContextCompat.getColor(context, R.color.mastercard_brand_yellow)
        });
    }

    public static GradientDrawable getMaestroGradientDrawable(Context context) {
        return new GradientDrawable(orientation, new int[] {
                ContextCompat.getColor(context, R.color.maestro_brand_red),
                ContextCompat.getColor(context, R.color.maestro_brand_red_light60),
                ContextCompat.getColor(context, R.color.maestro_brand_red_light80),
                ContextCompat.getColor(context, R.color.maestro_brand_blue_light80),
                ContextCompat.getColor(context, R.color.maestro_brand_blue_light60),
                ContextCompat.getColor(context, R.color.maestro_brand_blue_light60),
                ContextCompat.getColor(context, R.color.maestro_brand_blue)
        });
    }

    /**
     * With only two stops, the gradient is a single blend between the two tints.
     */
    public static GradientDrawable getAmericanExpressGradientDrawable(Context context) {
        return new GradientDrawable(orientation, new int[] {
                ContextCompat.getColor(context, R.color.american_express_brand_blue_light60),
                ContextCompat.getColor(context, R.color.american_express_brand_gray_light60)
        });
    }

    public static GradientDrawable getOtherGradientDrawable(Context context) {
        return new GradientDrawable(orientation, new int[] {
                ContextCompat.getColor(context, R.color.other_brand_turquoise),
                ContextCompat.getColor(context, R.color.other_brand_turquoise_light60),
                ContextCompat.getColor(context, R.color.other_brand_turquoise_light80),
                ContextCompat.getColor(context, R.color.other_brand_orange_light80),
                ContextCompat.getColor(context, R.color.other_brand_orange_light60),
                ContextCompat.getColor(context, R.color.other_brand_orange)
        });
    }

    /**
     * Gray tints alternate with white, giving light stripes instead of one continuous fade.
     */
    public static GradientDrawable getUnknownGradientDrawable(Context context) {
        return new GradientDrawable(orientation, new int[] {
                ContextCompat.getColor(context, R.color.unknown_brand_gray),
                ContextCompat.getColor(context, R.color.white),
                ContextCompat.getColor(context, R.color.unknown_brand_gray_light60),
                ContextCompat.getColor(context, R.color.white),
                ContextCompat.getColor(context, R.color.unknown_brand_gray_light80),
                ContextCompat.getColor(context, R.color.unknown_brand_gray_light60)
        });
    }

    /**
     * A null brandName throws NullPointerException, as any switch on a null String does. Every
     * call returns a new drawable, so a caller can change it without affecting drawables held
     * elsewhere.
     */
    public static GradientDrawable setGradientDrawable(String brandName, Context context) {
        switch(brandName) {
            case "Visa":
                return getVisaGradientDrawable(context);

            case "Master Card":
                return getMasterCardGradientDrawable(context);

            case "Maestro":
                return getMaestroGradientDrawable(context);

            case "American Express":
                return getAmericanExpressGradientDrawable(context);

            // This brand reuses the getMasterCardGradientDrawable gradient; only the logo mapping
            // gives it a distinct image.
            case "Dina":
                return getMasterCardGradientDrawable(context);

            default:
                return getUnknownGradientDrawable(context);
        }
    }

    /**
     * Returns a drawable resource id rather than a drawable, with the same pairing of brands to
     * styles as setGradientDrawable, including the unknown fallback.
     */
    public static int setBrandBackgroundDrawable(String brandName) {
        switch(brandName) {
            case "Visa":
                return R.drawable.card_gradient_visa;

            case "Master Card":
                return R.drawable.card_gradient_mastercard;

            case "Maestro":
                return R.drawable.card_gradient_maestro;

            case "American Express":
                return R.drawable.card_gradient_american_express;

            // Shares the card_gradient_mastercard background, matching the gradient case above.
            case "Dina":
                return R.drawable.card_gradient_mastercard;

            default:
                return R.drawable.card_gradient_unknown;
        }
    }

    /**
     * Unmatched brands get the generic credit card icon instead of a brand logo.
     */
    public static int setBrandLogoDrawable(String brandName) {
        switch(brandName) {
            case "Visa":
                return R.drawable.card_logo_visa;

            case "Master Card":
                return R.drawable.card_logo_mastercard;

            case "Maestro":
                return R.drawable.card_logo_maestro;

            case "American Express":
                return R.drawable.card_logo_american_express;

            // Unlike the two background mappings, this brand has its own logo resource.
            case "Dina":
                return R.drawable.dina_card;

            default:
                return R.drawable.ic_baseline_credit_card_24;
        }
    }
}
