/*
 * Turns a decimal error code string into a bulleted list of error texts rendered from HTML.
 * getHtmlFormatted picks one of two decoders by the bIsMeter flag, then joins their entries with
 * bullets and line breaks. The meter decoder matches each set bit against the ids in the device's
 * error-code map and looks up the texts through MessageTextProvider. The module decoder maps bit
 * numbers to a fixed set of English labels. Both decoders add the no_errors string when nothing
 * matches, so the output always has at least one entry.
 */
package app.meter.log;

import android.text.Html;

import com.obronex.sonoapp.R;
import com.obronex.sonoapp.util.App;
import com.obronex.sonoapp.util.MessageTextProvider;

import app.director.bits.Device;
import app.director.bits.ErrorCode;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

public class ErrorFormatter {
    /**
     * Only the meter path uses device; the module path ignores it. errorCode must be a decimal
     * integer string, because both decoders parse it with BigInteger.
     */
    public static CharSequence getHtmlFormatted(boolean bIsMeter, Device device, String errorCode) {
        ArrayList<String> formattedErrorList;
        if (bIsMeter) {
            formattedErrorList = getHtmlFormattedForMeter(device, errorCode);
        } else {
            formattedErrorList = getHtmlFormattedForModule(errorCode);
        }

        StringBuilder htmlFormattedError = new StringBuilder();
        for (String error : formattedErrorList) {
            // "&#8226;" is the bullet entity. The trailing break makes Html.fromHtml render one
            // entry per line.
            htmlFormattedError.append("&#8226; ").append(error).append("<br/>");
        }

        // Html.fromHtml turns the markup into styled text, resolving the bullet entity and the
        // breaks.
        return Html.fromHtml(htmlFormattedError.toString());
    }

    private static ArrayList<String> getHtmlFormattedForMeter(Device device, String errorCode) {
        ArrayList<String> result = new ArrayList<>();

        // This is the base-2 text of the code with no leading zeros; for example "5" becomes
        // "101". A non-decimal string makes BigInteger throw NumberFormatException.
        String binaryString = new BigInteger(errorCode).toString(2);
        Map<String, ErrorCode> errorCodes = device.getErrorCodes();

        // loop through each bit and check if its set to one.
        for (int i = 0; i < binaryString.length(); i++) {
            // Reading from the right end makes i the bit number: for "101", i = 0 and i = 2 are
            // set and i = 1 is not.
            if (binaryString.charAt(binaryString.length() - i - 1) == '1') {
                // the bit is set, then find its name from errorCodes based on the order of the bit
                Iterator<String> iterator = errorCodes.keySet().iterator();
                while(iterator.hasNext()) {
                    String key = iterator.next();
                    ErrorCode ec = errorCodes.get(key);
                    // This is a linear search: a set bit is matched to the map entry whose id
                    // equals the bit number, and a bit with no such entry adds nothing.
                    if (ec.id.equals(i)) {
                        result.add(MessageTextProvider.getErrorCodeText(key));
                        // The search stops at the first matching key, so when several entries
                        // share an id, only the one met first in the map's iteration order is
                        // used.
                        break;
                    }
                }
            }
        }

        // Reached when no bit is set or when no set bit had a matching entry.
        if (result.isEmpty()) {
            result.add(App.getInstance().getResources().getString(R.string.no_errors));
        }

        return result;
    }

    private static ArrayList<String> getHtmlFormattedForModule(String errorCodeDec) {
        ArrayList<String> result = new ArrayList<>();

        String errorCodeASCII = new BigInteger(errorCodeDec).toString(2);

        for (int i = 0; i < errorCodeASCII.length(); i++) {
            // The switch and the label use the bit number i, not chPosition, the character index
            // counted from the leftmost (most significant) digit. Because i rises, entries
            // come out from the lowest bit up. For example, "6" gives "110", which yields
            // "(1)" and then "(2)".
            int chPosition = errorCodeASCII.length() - i - 1;
            if (errorCodeASCII.charAt(chPosition) == '1') {
                String msg = "";
                switch (i) {
                    case 0 : msg = "Record Not Retrievable EM"; break;
                    case 1 : msg = "WM-Bus To Many Records Inserted"; break;
                    case 2 : msg = "WM-Bus Unknown Record"; break;
                    case 3 : msg = "EN M-Bus To Many Records Inserted"; break;
                    case 4 : msg = "EN M-Bus Parameter Blacklisted"; break;
                    case 5 : msg = "CN M-Bus Parameter Blacklisted"; break;
                    case 6 : msg = "WM-Bus Parameter Blacklisted"; break;
                    case 7 : msg = "Auto Radio Parameter Blacklisted"; break;
                    case 8 : msg = "EM Connection Lost"; break;
                    case 9 : msg = "Transceiver Configuration Failed"; break;
                    case 10 : msg = "Parameter CRC Alarm"; break;
                    case 11 : msg = "RCO Clock Deviation Alarm"; break;
                    case 12 : msg = "Battery Voltage Level Alarm"; break;
                    case 13 : msg = "Battery Low Alarm"; break;
                    case 14 : msg = "Battery Empty Alarm"; break;
                    case 15 : msg = "Battery Consumption Alarm"; break;
                    case 16 : msg = "Program Code CRC Alarm"; break;
                    case 17 : msg = "Enclosure Temperature Alarm Low"; break;
                    case 18 : msg = "Enclosure Temperature Alarm High"; break;
                    case 19 : msg = "Pulse Out Overflow"; break;
                    case 20 : msg = "Flash Out Of Bounds"; break;
                    // Bit numbers 21 and above have no name of their own and share this label,
                    // still tagged with their number.
                    default : msg = "Undefined Error"; break;
                }

                result.add("(" + String.valueOf(i) + ") " + msg);
            }
        }

        if (result.isEmpty()) {
            result.add(App.getInstance().getResources().getString(R.string.no_errors));
        }

        return result;
    }
}
