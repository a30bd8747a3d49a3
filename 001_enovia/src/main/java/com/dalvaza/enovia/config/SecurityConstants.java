/*
 * Groups static constants: a login name, a default name, a set of eleven test tenant ids, and a
 * passphrase with a flag marking it available. Because the class is abstract and holds only static
 * members, it cannot be instantiated directly, and callers read the values through the class name.
 */
package com.dalvaza.enovia.config;

import com.google.common.collect.ImmutableSet;

import java.util.Set;

public abstract class SecurityConstants {

	public static String ENOVIA_CLOUD_LOGIN = "ENOVIA_CLOUD";

	public static String THREEDXPFORALL_DEFAULT = "3DEXPERIENCE4ALL";

    /**
     * Guava's ImmutableSet throws on any attempt to modify it, so the set object stays fixed to
     * these eleven entries.
     */
    public static Set<String> TEST_TENANT_IDS = ImmutableSet.of(
            "118.tenant.218",
            "118.tenant.219",
            "118.tenant.220",
            "118.tenant.221",
            "118.tenant.222",
            "118.tenant.223",
            "118.tenant.224",
            "118.tenant.225",
            "118.tenant.226",
            "118.tenant.227",
            "118.tenant.228");
	public static final String  PASSPHRASE                 = "fJ8t11J3g8m65WX+QRfNXKB2dowm0ZfBo6+U+myosTPkg0rQxtVcDVDVWm40UJ6FV+k7ZSpZZAc+\nOJTyd9PEbXuqoaTvbX5nizKzodWfQO0=";
	public static final boolean IS_PASSPHRASE_AVAILABLE     = true;


 }
