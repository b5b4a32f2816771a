/*
 * Wraps a billing response code with a readable message. The constructor builds the message from
 * BillingClient.getResponseMessage and maps the raw code to ResponseCode through fromCode.
 * isSuccess checks the raw code, so it is true only for 0.
 */
package jp.co.solnevan.mtl.camerancollage.billing2;

/**
 * レスポンス
 */
public class IabResult {

    /**
     * Raw response as given, kept beside responseCode so that codes outside the enum still compare
     * exactly.
     */
    int code;
    String message;
    ResponseCode responseCode;

    /**
     * A null or blank message is replaced by the text for the code; otherwise that text is
     * appended. For example, (3, "Setup") gives "Setup (response: " + getResponseMessage(3) + ")",
     * and responseCode becomes BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE.
     */
    public IabResult(int response, String message) {
        this.code = response;
        if (message == null || message.trim().length() == 0) {
            this.message = BillingClient.getResponseMessage(response);
        } else {
            this.message = message + " (response: " + BillingClient.getResponseMessage(response) + ")";
        }
        this.responseCode = ResponseCode.fromCode(response);
    }

    public String getMessage() {
        return message;
    }

    public ResponseCode getResponseCode() {
        return responseCode;
    }

    /**
     * Uses the raw code, so an unmapped code such as 12 is both BILLING_UNKNOWN_ERROR and not a
     * success.
     */
    public boolean isSuccess() {
        return code == 0;
    }

    @Override
    public String toString() {
        return "IabResult: " + getMessage();
    }

    /**
     * Values 0 to 8 mirror the billing response codes; -1 is the fallback for any other code.
     */
    public enum ResponseCode {
        /**
         * Billing response codes
         */
        BILLING_RESPONSE_RESULT_OK							(0),
        BILLING_RESPONSE_RESULT_USER_CANCELED				(1),
        BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE		(2),
        BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE		(3),
        BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE			(4),
        BILLING_RESPONSE_RESULT_DEVELOPER_ERROR			(5),
        BILLING_RESPONSE_RESULT_ERROR						(6),
        BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED		(7),
        BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED			(8),
        BILLING_UNKNOWN_ERROR                 			(-1);


        private final int code;

        ResponseCode(int code) {
            this.code = code;
        }

        /**
         * Maps with a switch rather than the stored code field. Any value outside 0 to 8, such as
         * 9 or any negative, yields BILLING_UNKNOWN_ERROR.
         */
        public static ResponseCode fromCode(int responseCode) {
            ResponseCode result;
            switch (responseCode) {
                case 0:
                    result = BILLING_RESPONSE_RESULT_OK;
                    break;
                case 1:
                    result = BILLING_RESPONSE_RESULT_USER_CANCELED;
                    break;
                case 2:
                    result = BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE;
                    break;
                case 3:
                    result = BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
                    break;
                case 4:
                    result = BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE;
                    break;
                case 5:
                    result = BILLING_RESPONSE_RESULT_DEVELOPER_ERROR;
                    break;
                case 6:
                    result = BILLING_RESPONSE_RESULT_ERROR;
                    break;
                case 7:
                    result = BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED;
                    break;
                case 8:
                    result = BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED;
                    break;
                default:
                    result = BILLING_UNKNOWN_ERROR;
                    break;
            }
            return result;
        };
    }
}
