/*
 * Orders revision items by idEmpresa and then by getItemSearch. When either item, or either of
 * these two values, is null, the comparison returns 0 and the pair is treated as equal.
 */
package br.com.galmetec.gesconsys.beans.per;

import java.util.Comparator;

public class CronogramaPerRevisaoComparator implements Comparator<CronogramaPerRevisaoVO>{
	
	@Override
	public int compare(CronogramaPerRevisaoVO o1, CronogramaPerRevisaoVO o2) {
		if(o1 == null || o2 == null) return 0;
		if(o1.getIdEmpresa() == null || o2.getIdEmpresa() == null) return 0;
		if(o1.getItemSearch() == null || o2.getItemSearch() == null) return 0;
		
		int cmp = o1.getIdEmpresa().compareTo(o2.getIdEmpresa());
		if(cmp == 0){
			cmp = o1.getItemSearch().compareTo(o2.getItemSearch());
		}
		return cmp;
	}

}
