/*
 * Marker interface with no members, for error types to implement.
 */
package com.briverix.theglorioussons.data

interface GenericError
