@FieldsAreNonnullByDefault
@ParametersAreNonnullByDefault
@MethodsReturnNonnullByDefault
package net.melsanex.ta;

import javax.annotation.ParametersAreNonnullByDefault;

import net.melsanex.ta.repack.net.covers1624.quack.annotation.FieldsAreNonnullByDefault;
import net.melsanex.ta.repack.net.covers1624.quack.annotation.MethodsReturnNonnullByDefault;
