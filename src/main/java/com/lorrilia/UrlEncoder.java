/*
 * Declares an empty package-private class with no members.
 */
package com.lorrilia;

class UrlEncoder {}
