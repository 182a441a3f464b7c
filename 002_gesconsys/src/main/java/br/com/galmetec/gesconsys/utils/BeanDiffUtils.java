/*
 * Builds a text log of the differences between two beans of the same class, using Commons
 * BeanUtils reflection. generateBeanDiff first walks each writable property, turns both values
 * into strings (LocalDateTime as day/month/year) and appends a "modificado", "inserido" or
 * "removido" line carrying the old or new value. When labels are given, it then reads each dotted
 * label key as a nested path and compares those raw objects with equals. getNestedOrNull makes a
 * null link inside such a path count as an absent value, and reflection errors are written into
 * the result instead of thrown.
 */
package br.com.galmetec.gesconsys.utils;

import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.beanutils.NestedNullException;
import org.apache.commons.beanutils.PropertyUtils;

public class BeanDiffUtils {

/**
   * Compara dois beans e cria um campo com as informações de todas as diferenças
   * entre os valores do mesmo.
   * 
   * @param current
   * 		o objeto com os valores atuais (novo).
   * @param reference
   * 		o objeto com o estado anterior.
   * 
   * @return
   * 		 uma string com a lista de todas as diferenças encontradas.
   */
  public static String generateBeanDiff(Object current,
      Object reference,
      List<String> ignoreList,
      Map<String, String> labels) {
    // A null return means the beans could not be compared, while an empty string means no
    // differences were found.
    if (current == null || reference == null) {
      return null;
    }
    
    if (current.getClass() != reference.getClass()) {
      return null;
    }
    
    // The descriptors come from the reference's class, which the check above makes identical to
    // the current bean's class.
    PropertyDescriptor[] props = PropertyUtils.getPropertyDescriptors(reference.getClass());
    StringBuilder changes = new StringBuilder();
    Boolean flag = false;
    // The pattern keeps only the day, so two values on the same day but at different hours format
    // alike and produce no line.
    DateTimeFormatter fmtDataHora = DateTimeFormatter.ofPattern("dd/MM/yyyy");
    
    for (PropertyDescriptor prop : props) {
      // Only properties with a setter are compared, so read-only ones such as the class property
      // are skipped.
      if (prop.getWriteMethod() != null) {
        // The flag is reset per property so one ignored name does not suppress the following ones.
        flag = false;
        
        try {
          String currentVal = null;
          String baseVal = null;
          
          if (prop.getPropertyType().getSimpleName().equals("LocalDateTime")) {
            Object auxVal = PropertyUtils.getProperty(current, prop.getName());
            
            if (auxVal != null) {
              currentVal = ((LocalDateTime)auxVal).format(fmtDataHora);
            }
            
            auxVal = PropertyUtils.getProperty(reference, prop.getName());
            if (auxVal != null) {
              baseVal = ((LocalDateTime)auxVal).format(fmtDataHora);
            }
          } else {
            // BeanUtils converts each value to a String, so the comparison below is textual.
            currentVal = BeanUtils.getSimpleProperty(current, prop.getName());
            baseVal = BeanUtils.getSimpleProperty(reference, prop.getName());
          }
          
          if (ignoreList != null) {
            for (String cmpDsp : ignoreList) {
              if (prop.getName().equals(cmpDsp)) {
                flag = true;
                break;
              }
            }
          }
        
          if (!flag) {
            String propName = prop.getName();
            
            // A non-null labels map works as a whitelist: unlabelled properties are skipped, and
            // labelled ones are reported under their label.
            if (labels != null) {
              if (labels.containsKey(prop.getName())) {
                propName = labels.get(prop.getName());
              } else {
                continue;
              }
            }
            
            if (currentVal != null) {
              if (baseVal != null) {
                // For "modificado", the previous value (baseVal) is the one written out.
                if (currentVal.compareTo(baseVal) != 0) {
                  changes.append(propName).append(" modificado ('");
                  changes.append(baseVal).append("')\r\n");
                }
              } else {
                changes.append(propName).append(" inserido ('");
                changes.append(currentVal).append("')\r\n");
              }
            } else {
              if (baseVal != null) {
                changes.append(propName).append(" removido ('");
                changes.append(baseVal).append("')\r\n");
              }
            }
          }
        } catch(IllegalAccessException exc) {
          // The error line starts with the descriptor's toString rather than a label.
          changes.append(prop).append(": ").append(exc.toString()).append("\r\n");
        } catch(InvocationTargetException exc) {
          changes.append(prop).append(": ").append(exc.toString()).append("\r\n");
        } catch(NoSuchMethodException exc) {
          changes.append(prop).append(": ").append(exc.toString()).append("\r\n");
        }
      }
    }
    
    // This second pass handles only dotted keys, because plain keys were already covered by the
    // first loop.
    if (labels != null) {
      for (String propName : labels.keySet()) {
        String label = labels.get(propName);
        
        if (propName.contains(".")) {
          try {
            Object currentVal = null;
            Object baseVal = null;
            String[] propOrder = propName.split("\\.");
            // The first path segment is read directly, and if it is null the nested read is
            // skipped. For example, with "cliente.nome", a null cliente on current and a filled
            // one on reference yields "removido".
            currentVal = PropertyUtils.getSimpleProperty(current, propOrder[0]);
            
            if (currentVal != null) {
              currentVal = getNestedOrNull(current, propName);
            }
            
            baseVal = PropertyUtils.getSimpleProperty(reference, propOrder[0]);
            
            if (baseVal != null) {
              baseVal = getNestedOrNull(reference, propName);
            }
            
            if (currentVal != null) {
              if (baseVal != null) {
                // Raw objects are compared here, and their toString output is what gets appended.
                if (!currentVal.equals(baseVal)) {
                  changes.append(label).append(" modificado ('");
                  changes.append(baseVal).append("')\r\n");
                }
              } else {
                changes.append(label).append(" inserido ('");
                changes.append(currentVal).append("')\r\n");
              }
            } else {
              if (baseVal != null) {
                changes.append(label).append(" removido ('");
                changes.append(baseVal).append("')\r\n");
              }
            }
          } catch(IllegalAccessException exc) {
            changes.append(label).append(": ").append(exc.toString()).append("\r\n");
          } catch(InvocationTargetException exc) {
            changes.append(label).append(": ").append(exc.toString()).append("\r\n");
          } catch(NoSuchMethodException exc) {
            changes.append(label).append(": ").append(exc.toString()).append("\r\n");
          }
        }
      }
    }
    
    return changes.toString();
  }
  
  /**
   * A NestedNullException from a null intermediate link becomes null; other reflection exceptions
   * still reach the caller's catch blocks.
   */
  private static Object getNestedOrNull(Object bean, String name)
      throws IllegalAccessException, InvocationTargetException, NoSuchMethodException {
    try {
      return PropertyUtils.getNestedProperty(bean, name);
    } catch(NestedNullException exc) {
      return null;
    }
  }
}
