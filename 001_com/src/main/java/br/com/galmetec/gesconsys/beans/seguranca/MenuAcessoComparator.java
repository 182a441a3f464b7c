package br.com.galmetec.gesconsys.beans.seguranca;

import java.util.Comparator;

public class MenuAcessoComparator implements Comparator<MenuAcesso> {

	/**
	 * Implementação da ordenação do menu.
	 * 
	 * Menus com o mesmo pai são ordenados pela ordem; menus com pais
	 * diferentes são considerados iguais.
	 * 
	 * Se algum dos menus não tiver pai, ordena pelo id.
	 */
	@Override
	public int compare(MenuAcesso menu, MenuAcesso outro) {
		// A null menu or a null id on either side compares as equal.
		if ((menu != null) && (outro != null)) {
			if ((menu.getId() != null) && (outro.getId() != null)) {
				// Only menus that share the same parent are ordered by ordem. Menus with different
				// parents, or with a null ordem, compare as 0.
				if ((menu.getIdMenuPai() != null) && (outro.getIdMenuPai() != null)) {
					int iCmp = menu.getIdMenuPai().compareTo(outro.getIdMenuPai());

					if ((iCmp == 0) && (menu.getOrdem() != null) && (outro.getOrdem() != null)) {
						iCmp = menu.getOrdem().compareTo(outro.getOrdem());
					} else {
						iCmp = 0;
					}

					return iCmp;
				} else {
					// Reached when either menu has no parent, so the two are ordered by id.
					return menu.getId().compareTo(outro.getId());
				}
			} else {
				return 0;
			}
		} else {
			return 0;
		}
	}
}
