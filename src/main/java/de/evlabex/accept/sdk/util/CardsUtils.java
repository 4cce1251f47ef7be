/*
 * Keeps one shared instance holding the card issuer table loaded from the cards.json asset, the
 * Android context and the terminal type. It uses them to name card types and to look up issuers by
 * card number. init must run first: before that, the static lookups return null or the input
 * unchanged, and the terminal support check reads the context and terminal type stored by init.
 * Whether a terminal supports a card is decided by matching the issuer against a string-array
 * resource chosen by terminal type. Static helpers also test card numbers and application
 * identifiers against fixed prefix lists, and pick fixed field values and terminal ids for such
 * cards.
 */
package de.evlabex.accept.sdk.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.text.TextUtils;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.evlabex.accept.sdk.AcceptSDK;
import de.evlabex.accept.sdk.L;
import de.evlabex.accept.sdk.R;
import de.evlabex.accept.sdk.model.CardsIssuer;
import de.evlabex.accept.sdk.model.Payment;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CardsUtils {
    private static CardsUtils instance;
    private static String TAG = CardsUtils.class.getSimpleName();
    private CardsIssuer[] cardsIssuers;

    private static HashMap<String, String> aidMap = new HashMap<>();

    private Context context;
    private String terminalType;

    /**
     * Each call replaces the context and reloads the table; a null or empty terminalType keeps the
     * previous value.
     */
    public static CardsUtils init(Context context, String terminalType) {
        if (instance == null) {
            instance = new CardsUtils();
        }

        instance.context = context;
        if (terminalType != null && terminalType.length() > 0) {
            instance.terminalType = terminalType;
        }

        // Unknown JSON properties are ignored and enums are read by their toString value.
        ObjectMapper objectMapper = new ObjectMapper();
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        objectMapper.configure(DeserializationFeature.READ_ENUMS_USING_TO_STRING, true);
        AssetManager assetManager = context.getAssets();

        InputStream input = null;
        try {
            input = assetManager.open("cards.json");
        } catch (IOException e) {
            L.e(TAG, "Unable to open file cards.json", e);
        }

        // If parsing throws, the stack trace is printed and any issuers loaded by an earlier call
        // remain.
        try {
            instance.cardsIssuers = objectMapper.readValue(input, CardsIssuer[].class);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return instance;
    }

    /**
     * A null payment gives null. Cash payments return the transaction type name in upper case.
     * Card payments prefer the application label, then the issuer found from the card number. All
     * other cases fall through to the translated card type with its first letter capitalised.
     */
    public static String getCardType(Payment payment) {
        if (payment == null)
            return null;
        else {
            L.d(TAG, "getCardType(payment)");
            L.d(TAG, "cardTypeFromPayment: " + payment.getCardType() + ", transactionType: " + payment.getTransactionTypeString());

            if (payment.getTransactionType() == AcceptSDK.TransactionType.CASH_PAYMENT) {
                L.d(TAG, "return" + payment.getTransactionTypeString());
                return payment.getTransactionTypeString().toUpperCase();
            } else if (payment.getTransactionType() == AcceptSDK.TransactionType.CARD_PAYMENT) {
                String cnpLabel = payment.getApplicationLabel();
                if (!TextUtils.isEmpty(cnpLabel)) {
                    L.d(TAG, "return cnpLabel" + cnpLabel);
                    return cnpLabel;
                } else {
                    CardsIssuer iss = getCardIssuer(payment.getCardNumber());
                    if (iss != null) {
                        L.d(TAG, "return issuer name from json " + iss.getIssuer());
                        return iss.getIssuer();
                    }
                }
            }
            return firstUpperCase(translateAcceptCardType(payment.getCardType()));
        }
    }

    /**
     * "visa" becomes "Visa"; null or empty input gives "".
     */
    private static String firstUpperCase(String s) {
        return TextUtils.isEmpty(s) ? "" : s.substring(0, 1).toUpperCase() + s.substring(1);
    }

    /**
     * Returns the issuer name of the first table entry whose accept card type equals the input,
     * ignoring case; otherwise it returns the input itself.
     */
    private static String translateAcceptCardType(String acceptCardType) {
        if (instance != null) {
            for (CardsIssuer item : instance.cardsIssuers) {
                if (item.getAcceptCardType().equalsIgnoreCase(acceptCardType)) {
                    L.d(TAG, "translate accept CardType: " + item.getAcceptCardType() + ", getIssuer: " + item.getIssuer());
                    return item.getIssuer();
                }
            }
        }
        return acceptCardType;
    }

    // Returns null if more than one issuer matches the card number
    public static CardsIssuer getCardIssuer(String cardNumber) {
        L.d(TAG, "getCardIssuer(cardNumber)");

        if (instance == null)
            return null;
        else {
            CardsIssuer result = null;
            boolean breakAtEnd = false;
            // Each prefix is a regex found anywhere in the number. A match is recorded only if its
            // length list holds the number's length, and any later prefix match then returns null
            // whatever its lengths. For a 16-digit number, if entry A matches with lengths ["16"]
            // and a later entry B also matches, the result is null. If A lists only ["19"], B can
            // still be chosen.
            for (CardsIssuer item : instance.cardsIssuers) {
                Pattern pattern = Pattern.compile(item.getPrefix());
                Matcher matcher = pattern.matcher(cardNumber);
                if (matcher.find()) {
                    if (breakAtEnd) {
                        return null;
                    }
                    // Lengths are compared as decimal strings, built from the number's length.
                    if (Arrays.asList(item.getLength()).contains(cardNumber.length() + "")) {
                        breakAtEnd = true;
                        result = item;
                    }
                }
            }
            return result;
        }
    }

    /**
     * An issuer is supported unless "issuer|type" equals a list entry, ignoring case; a null
     * issuer or an empty list gives false, so callers check the list first.
     */
    private boolean isSupportedCardIssuerForTerminal(CardsIssuer card, String[] unsupported) {
        if (card != null && unsupported != null && unsupported.length != 0) {
            for (String key : unsupported) {
                if (key.equalsIgnoreCase(card.getIssuer() + "|" + card.getType())) {
                    return false;
                }
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Three terminal type names, compared ignoring case, each select their own string-array
     * resource; any other type gives null. This reads the context stored by init.
     */
    public String[] getUnsupportedList(String terminalType) {
        String[] unsupported = null;
        if ("SpireExtension".equalsIgnoreCase(terminalType))
            unsupported = instance.context.getResources().getStringArray(R.array.unsupported_cards_types_thyron);
        else if ("BBPosExtension".equalsIgnoreCase(terminalType))
            unsupported = instance.context.getResources().getStringArray(R.array.unsupported_cards_types_bbpos);
        else if ("UnimagExtension".equalsIgnoreCase(terminalType))
            unsupported = instance.context.getResources().getStringArray(R.array.unsupported_cards_types_unimag);
        return unsupported;
    }

    /**
     * A terminal with no list accepts every card; otherwise a number whose issuer is unknown or
     * ambiguous is rejected.
     */
    public boolean isSupportedCardForTerminal(String cardNumber) {
        String[] unsupported;
        L.e(TAG, "terminal type in cardutils" + instance.terminalType);
        unsupported = getUnsupportedList(instance.terminalType);
        if (unsupported == null || unsupported.length == 0)
            return true;
        CardsIssuer issuer = getCardIssuer(cardNumber);
        if (issuer == null)
            return false;
        return isSupportedCardIssuerForTerminal(issuer, unsupported);
    }

    public CardsIssuer[] getCardsIssuers() {
        return cardsIssuers;
    }

    public void setCardsIssuers(CardsIssuer[] cardsIssuers) {
        this.cardsIssuers = cardsIssuers;
    }

    public static boolean isRuPayCard(String PAN, String AID) {
        return isRuPayAID(AID) || isRuPayPAN(PAN);
    }

    /**
     * The AID is uppercased with Locale.US so the comparison does not depend on the device locale;
     * it matches when it starts with one of the listed values.
     */
    public static boolean isRuPayAID(String AID) {
        if (!TextUtils.isEmpty(AID)) {
            List<String> aidList = Arrays.asList("A0000005241010", "A0000000651010", "A0000001523010");
            for (String aid : aidList) {
                if (AID.toUpperCase(Locale.US).startsWith(aid)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The number is compared as given, so a leading space or mask character prevents a match.
     */
    public static boolean isRuPayPAN(String PAN) {
        if (!TextUtils.isEmpty(PAN)) {
            List<String> rupayPrefixes = Arrays.asList("6061", "6062", "6063", "6064", "6065", "6066", "6067",
                    "6068", "6069", "607", "608", "3607");
            for (String prefix : rupayPrefixes) {
                if (PAN.startsWith(prefix)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Only a single prefix is listed; a null or empty PAN gives false.
     */
    public static boolean isAMEXPAN(String PAN) {
        if (!TextUtils.isEmpty(PAN)) {
            List<String> amexPrefixes = Arrays.asList("37");
            for (String prefix : amexPrefixes) {
                if (PAN.startsWith(prefix)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Picks one of several fixed strings. When posEntryMode starts with "02", "90" or "80",
     * hasSignature alone decides. Otherwise a signature, or the absence of an online PIN, gives
     * the same value, and only an online PIN without a signature gives the other. posEntryMode
     * must not be null.
     */
    public static String getDE61ForRuPayCard(String posEntryMode, boolean hasSignature, boolean onlinePIN) {
        String de61 = "";

        if (posEntryMode.startsWith("02") || posEntryMode.startsWith("90") || posEntryMode.startsWith("80"))
            if (hasSignature)
                de61 = "411712230023";
            else
                de61 = "421712220023";
        else if (hasSignature) {
            de61 = "411712331223";
        } else {
            if (onlinePIN)
                de61 = "421712321223";
            else
                de61 = "411712331223";
        }
        return de61;
    }

    /**
     * The first list is checked first, so a BIN in both lists yields "1"; a BIN in neither list,
     * or a null panOrBin, yields null.
     */
    public static String getRuPayPosTerminalId(Context context, String panOrBin) {
        String terminalId = null;

        if (panOrBin != null) {
            List<String> smsBINs = Arrays.asList(context.getResources().getStringArray(R.array.rupay_sms_list));
            for (String bin : smsBINs) {
                if (panOrBin.startsWith(bin)) {
                    return "1";
                }
            }

            List<String> dmsBINs = Arrays.asList(context.getResources().getStringArray(R.array.rupay_dms_list));
            for (String bin : dmsBINs) {
                if (panOrBin.startsWith(bin)) {
                    return "2";
                }
            }
        }

        return terminalId;
    }
}
