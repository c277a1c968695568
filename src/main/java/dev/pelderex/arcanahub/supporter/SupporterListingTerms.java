/*
 * Methods to read and set a fee in basis points, and to set an expiry time.
 */
package dev.pelderex.arcanahub.supporter;

public interface SupporterListingTerms {
    int arcanaHub$feeBasisPoints();

    void arcanaHub$feeBasisPoints(int basisPoints);

    void arcanaHub$expires(long expiresAt);
}
