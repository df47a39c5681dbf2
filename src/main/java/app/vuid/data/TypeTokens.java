/*
 * Builds Gson reflection types for BaseBean of Object and for GatwayBean; the anonymous TypeToken
 * subclasses keep the generic argument past erasure.
 */
package app.vuid.data;

import com.cloud.tmc.vuid.data.BaseBean;
import com.cloud.tmc.vuid.data.GatwayBean;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

public final class TypeTokens {
    public static final Type baseBeanType = new TypeToken<BaseBean<Object>>() {
    }.getType();
    public static final Type gatewayBeanType = new TypeToken<GatwayBean>() {
    }.getType();
}
