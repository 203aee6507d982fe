/*
 * Value key made of an api name and an array of argument type names; equality and hashing compare
 * array contents, and either field may be null.
 */
package com.navercorp.pinpoint.yittrace.replay.fuzzy;

import java.util.Arrays;
import java.util.Objects;

/**
 * Fuzzy replay key: the api and its argument types, without the argument values.
 */
public class ApiKey {

    private final String api;
    private final String[] argTypes;

    public ApiKey(String api, String[] argTypes) {
        this.api = api;
        this.argTypes = argTypes;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ApiKey)) return false;
        ApiKey apiKey = (ApiKey) o;
        return Objects.equals(api, apiKey.api) && Arrays.equals(argTypes, apiKey.argTypes);
    }

    @Override
    public int hashCode() {
        // Consistent with equals: Arrays.hashCode and Objects.hashCode both give 0 for null, so a
        // key with null argTypes hashes to 31 times the api's hash.
        return 31 * Objects.hashCode(api) + Arrays.hashCode(argTypes);
    }

    @Override
    public String toString() {
        return "ApiKey{" + api + Arrays.toString(argTypes) + '}';
    }
}
