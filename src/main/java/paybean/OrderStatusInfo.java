/*
 * Holds an order number and the delivered property id and count, with a check for the two required
 * strings.
 */
package paybean;

import android.text.TextUtils;

/**
 * The goods of an order that the app has delivered.
 */
public class OrderStatusInfo {
    private String orderNo;
    private String propertyId;
    /**
     * An int, so an unset count reads as 0, and getValidationError accepts 0 or a negative count.
     */
    private int propertyCount;

    public String getOrderNo() {
        return orderNo;
    }

    public String getPropertyId() {
        return propertyId;
    }

    public int getPropertyCount() {
        return propertyCount;
    }

    public OrderStatusInfo setOrderNo(String orderNo) {
        this.orderNo = orderNo;
        return this;
    }

    public OrderStatusInfo setPropertyId(String propertyId) {
        this.propertyId = propertyId;
        return this;
    }

    public OrderStatusInfo setPropertyCount(int propertyCount) {
        this.propertyCount = propertyCount;
        return this;
    }

    /**
     * A message naming the first empty required field, or null when none is empty.
     */
    public String getValidationError() {
        // Checked in order, so with both fields empty only "orderNo is empty" is returned; null
        // and "" both count as empty.
        if (TextUtils.isEmpty(orderNo)) {
            return "orderNo is empty";
        }
        if (TextUtils.isEmpty(propertyId)) {
            return "propertyId is empty";
        }
        return null;
    }
}
