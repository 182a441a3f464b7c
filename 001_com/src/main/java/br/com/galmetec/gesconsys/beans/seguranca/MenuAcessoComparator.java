package br.com.galmetec.gesconsys.beans.seguranca;

import java.util.Comparator;

public class MenuAcessoComparator implements Comparator<MenuAcesso> {

	/**
	 * Implementação da ordenação do menu.
	 * 
	 * Menus com o mesmo pai são ordenados pela ordem (sem ordem por último)
	 * e depois pelo id; menus com pais diferentes são ordenados pelo pai.
	 * 
	 * Menus sem pai vêm antes dos demais e são ordenados pelo id.
	 */
	@Override
	public int compare(MenuAcesso menu, MenuAcesso outro) {
		// A null menu or a null id on either side compares as equal.
		if ((menu != null) && (outro != null)) {
			if ((menu.getId() != null) && (outro.getId() != null)) {
				// Menus are ordered by parent; menus that share the same parent are ordered by
				// ordem (a null ordem goes last) and then by id.
				if ((menu.getIdMenuPai() != null) && (outro.getIdMenuPai() != null)) {
					int iCmp = menu.getIdMenuPai().compareTo(outro.getIdMenuPai());

					if (iCmp == 0) {
						if ((menu.getOrdem() != null) && (outro.getOrdem() != null)) {
							iCmp = menu.getOrdem().compareTo(outro.getOrdem());
						} else if ((menu.getOrdem() != null) || (outro.getOrdem() != null)) {
							iCmp = (menu.getOrdem() == null) ? 1 : -1;
						}
						if (iCmp == 0) {
							iCmp = menu.getId().compareTo(outro.getId());
						}
					}

					return iCmp;
				} else if ((menu.getIdMenuPai() != null) || (outro.getIdMenuPai() != null)) {
					// Reached when only one menu has no parent; that one comes first.
					return (menu.getIdMenuPai() == null) ? -1 : 1;
				} else {
					// Reached when neither menu has a parent, so the two are ordered by id.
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
