/*
 * Lombok data holder for a transaction's release, number and description.
 */
package com.lorrenex.minit.model;

import lombok.Data;

@Data
public class Transaction {
    private String tsRelease;
    private String tsNum;
    private String descr;
}
