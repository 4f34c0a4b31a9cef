// Injected by the app into the card page of the payment gate. The app then calls
// setPaymentCardData(pan, cvc, month, year) to fill in a saved card; empty strings clear the fields.
function setPaymentCardData(pan, cvc, month, year) {
    setPaymentField('pan', pan);
    setPaymentField('cv2', cvc);
    setPaymentField('Ecom_Payment_Card_ExpDate_Month', month);
    setPaymentField('Ecom_Payment_Card_ExpDate_Year', year);
}

function setPaymentField(name, value) {
    var fields = document.getElementsByName(name);
    for (var i = 0; i < fields.length; i++) {
        fields[i].value = value;
    }
}
