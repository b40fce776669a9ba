/*
 * Converts ranks to and from their config form: a rank is written as its name and read back by
 * looking that name up in RankManager.
 */
package de.syleno.perms.bungee.config;

import de.syleno.configutil.InternalConverter;
import de.syleno.configutil.converter.Converter;
import de.syleno.perms.global.rank.Rank;
import de.syleno.perms.global.rank.RankManager;

import java.lang.reflect.ParameterizedType;

public class RankConverter implements Converter {

    public RankConverter(InternalConverter internalConverter) {}

    @Override
    public Object toConfig(Class<?> type, Object value, ParameterizedType genericType) throws Exception {
        Rank rank = (Rank) value;
        return rank.getRankName();
    }

    @Override
    public Object fromConfig(Class<?> type, Object value, ParameterizedType genericType) throws Exception {
        final String rankName = String.valueOf(value);
        // String.valueOf turns a null value into the text "null" before the lookup rather than
        // throwing.
        return RankManager.getRank(rankName, false);
    }

    @Override
    public boolean supports(Class<?> type) {
        return Rank.class.isAssignableFrom(type);
    }
}
