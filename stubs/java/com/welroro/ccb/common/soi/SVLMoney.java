/*
 * Stand-in for the framework's money value: an amount in a currency.
 */
package com.welroro.ccb.common.soi;

public class SVLMoney {

    private final double _amount;
    private final String _currencyCode;

    public SVLMoney(double pAmount, String pCurrencyCode) {
        _amount = pAmount;
        _currencyCode = pCurrencyCode;
    }

    public double getAmount() {
        return _amount;
    }

    public String getCurrencyCode() {
        return _currencyCode;
    }

    @Override
    public String toString() {
        return _amount + " " + _currencyCode;
    }
}
