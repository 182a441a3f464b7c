/*
 * Orders CronogramaPerRevisaoVO objects by getIdEmpresa and then by getItemSearch, with a null
 * object or null key sorting before a non-null one.
 */
package br.com.galmetec.gesconsys.beans.per;

import java.util.Comparator;

public class CronogramaPerRevisaoComparator implements Comparator<CronogramaPerRevisaoVO>{
	
	@Override
	public int compare(CronogramaPerRevisaoVO o1, CronogramaPerRevisaoVO o2) {
		if(o1 == null || o2 == null) return o1 == o2 ? 0 : (o1 == null ? -1 : 1);
		
		int cmp;
		if(o1.getIdEmpresa() == null || o2.getIdEmpresa() == null){
			// At least one id is null here, so == is true only when both are null.
			cmp = o1.getIdEmpresa() == o2.getIdEmpresa() ? 0 : (o1.getIdEmpresa() == null ? -1 : 1);
		} else {
			cmp = o1.getIdEmpresa().compareTo(o2.getIdEmpresa());
		}
		// The item search only breaks ties, when both ids are equal or both are null.
		if(cmp == 0){
			if(o1.getItemSearch() == null || o2.getItemSearch() == null){
				cmp = o1.getItemSearch() == o2.getItemSearch() ? 0 : (o1.getItemSearch() == null ? -1 : 1);
			} else {
				cmp = o1.getItemSearch().compareTo(o2.getItemSearch());
			}
		}
		return cmp;
	}

}
