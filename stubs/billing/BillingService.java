package billing;

/**
 * Stand-in for the billing service the purchase prompt asks. No purchase can be made here:
 * every request answers unpaid.
 */
public class BillingService {

    /** Asks to buy the named item; true means paid. */
    public boolean purchase(final String item) {
        return false;
    }
}
