/**
 * Treats parameters in this package as non-null unless they are annotated otherwise.
 */
@ParametersAreNonnullByDefault
package com.jalrenor.jfconfig.server.platformconfig;

import javax.annotation.ParametersAreNonnullByDefault;
