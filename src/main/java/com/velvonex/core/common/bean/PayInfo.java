/*
 * Describes one purchase the game requests, and is Serializable so it can travel in an Intent or
 * Bundle. A payment report copies the order id, product id and name, charge and pay type from it;
 * union_extend is not part of that report.
 */
package com.velvonex.core.common.bean;

import java.io.Serializable;

/**
 * One purchase as the game asks for it; total_charge is in fen.
 */
public class PayInfo implements Serializable {

    private String cp_order_id;
    private String product_id;
    private String product_name;
    /**
     * In fen, so 600 means 6.00 yuan; an int holds charges up to about 21 million yuan.
     */
    private int total_charge;
    private String union_extend;
    /**
     * A numeric code, sent as is with the payment report.
     */
    private int pay_type;

    public String getCp_order_id() {
        return cp_order_id;
    }

    public void setCp_order_id(String cp_order_id) {
        this.cp_order_id = cp_order_id;
    }

    public String getProduct_id() {
        return product_id;
    }

    public void setProduct_id(String product_id) {
        this.product_id = product_id;
    }

    public String getProduct_name() {
        return product_name;
    }

    public void setProduct_name(String product_name) {
        this.product_name = product_name;
    }

    public int getTotal_charge() {
        return total_charge;
    }

    public void setTotal_charge(int total_charge) {
        this.total_charge = total_charge;
    }

    public String getUnion_extend() {
        return union_extend;
    }

    public void setUnion_extend(String union_extend) {
        this.union_extend = union_extend;
    }

    public int getPay_type() {
        return pay_type;
    }

    public void setPay_type(int pay_type) {
        this.pay_type = pay_type;
    }

    @Override
    public String toString() {
        return "PayInfo{cp_order_id=" + cp_order_id + ", product_id=" + product_id + ", product_name=" + product_name + ", total_charge=" + total_charge + ", union_extend=" + union_extend + ", pay_type=" + pay_type + "}";
    }
}

