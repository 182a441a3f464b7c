/*
 * Lets EL expressions read Java records by matching the property name against the record's
 * components and calling the matching accessor. Every record property is reported as read-only,
 * and writes to records fail. For bases that are not records, each method leaves the context
 * unresolved, so later resolvers in the chain handle the expression.
 */
package br.com.galmetec.gesconsys.faces.resolvers;

import jakarta.el.ELContext;
import jakarta.el.ELResolver;
import jakarta.el.PropertyNotWritableException;

import java.lang.reflect.RecordComponent;

public class RecordELResolver extends ELResolver {

    @Override
    public Object getValue(ELContext context, Object base, Object property) {
        // Returning null without calling setPropertyResolved lets the next resolver try. A record
        // with no component of that name falls through the same way: for a record with components
        // id and nome, #{r.total} stays unresolved here.
        if (base == null || !base.getClass().isRecord() || property == null) {
            return null;
        }
        String nome = property.toString();
        for (RecordComponent componente : base.getClass().getRecordComponents()) {
            if (componente.getName().equals(nome)) {
                // The property is claimed as soon as a component matches. If the accessor fails,
                // the error is rethrown as IllegalStateException naming the component and the
                // record class.
                context.setPropertyResolved(true);
                try {
                    return componente.getAccessor().invoke(base);
                } catch (ReflectiveOperationException reflectExc) {
                    throw new IllegalStateException("Falha ao ler '" + nome + "' de "
                            + base.getClass().getName(), reflectExc);
                }
            }
        }
        return null;
    }

    @Override
    public Class<?> getType(ELContext context, Object base, Object property) {
        if (base == null || !base.getClass().isRecord() || property == null) {
            return null;
        }
        String nome = property.toString();
        for (RecordComponent componente : base.getClass().getRecordComponents()) {
            if (componente.getName().equals(nome)) {
                context.setPropertyResolved(true);
                return componente.getType();
            }
        }
        return null;
    }

    @Override
    public boolean isReadOnly(ELContext context, Object base, Object property) {
        // This always answers true, but claims the property only for records. For other bases the
        // context stays unresolved, so a composite resolver moves on and ignores this answer.
        if (base != null && base.getClass().isRecord()) {
            context.setPropertyResolved(true);
        }
        return true;
    }

    @Override
    public void setValue(ELContext context, Object base, Object property, Object value) {
        // For other bases nothing happens and the context stays unresolved, leaving the write to
        // later resolvers.
        if (base != null && base.getClass().isRecord()) {
            throw new PropertyNotWritableException(
                    "record " + base.getClass().getName() + " é imutável; '"
                    + property + "' não pode ser atribuído.");
        }
    }

    @Override
    public Class<?> getCommonPropertyType(ELContext context, Object base) {
        // Object.class says record components may be of any type. Null means this resolver offers
        // nothing for non-record bases.
        return base != null && base.getClass().isRecord() ? Object.class : null;
    }
}
