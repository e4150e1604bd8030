/*
 * Callback interface with three methods that an implementer uses to receive presentation details,
 * a finalised mode string and notice that registration is complete.
 */
package unnamed;

public interface SmartSightListener {
    void onPresentationInformationReceived(Long presentationID, boolean hasSubscriptions, String contentRefreshCallback, int storageIDsLimit, String presentationTokenName, String serviceUrl, Double sampleRatio, Double errorTolerance);

    void onQBRModeFinalised(String qbrMode);

    void onRegistrationWithSmartSightCompleted();
}
