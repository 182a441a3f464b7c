/*
 * Response record carrying all of an entity's stored data (address fields, city id, cnpj and cnae
 * codes, contact fields and the two timestamps), copied one to one by from.
 */
package br.com.galmetec.gesconsys.dto.geral;

import br.com.galmetec.gesconsys.beans.geral.Entidade;

import java.time.LocalDateTime;

public record NewEntidadeResponseDTO(
	Integer id,
	String  nome,
	Integer idSetorPadrao,
	String  endereco,
	String  numeroEndereco,
	String  complementoEndereco,
	String  bairro,
	Integer idCidade,
	String  cep,
	String  classificacao,
	String  cnpj,
	String  razaoSocial,
	String  cnae,
	String  cnaeSecundario,
	String  contatoNome,
	String  contatoCargo,
	String  contatoEmail,
	String  contatoTelefone,
	String  contatoCelular,
	LocalDateTime datHorCadastro,
	LocalDateTime datHorAlteracao
) {
	
    /**
     * There is no null check, so a null entity throws NullPointerException, unlike
     * EmpresaResumoDTO.from and SetorEntidadeDTO.from, which return null. Arguments are positional
     * and many neighbours are Strings, so a swapped order would still compile.
     */
    public static NewEntidadeResponseDTO from(Entidade entity) {
        return new NewEntidadeResponseDTO(
        	entity.getId(),
        	entity.getNome(),
        	entity.getIdSetorPadrao(),
        	entity.getEndereco(),
        	entity.getNumeroEndereco(),
        	entity.getComplementoEndereco(),
        	entity.getBairro(),
        	entity.getIdCidade(),
        	entity.getCep(),
        	entity.getClassificacao(),
        	entity.getCnpj(),
        	entity.getRazaoSocial(),
        	entity.getCnae(),
        	entity.getCnaeSecundario(),
        	entity.getContatoNome(),
        	entity.getContatoCargo(),
        	entity.getContatoEmail(),
        	entity.getContatoTelefone(),
        	entity.getContatoCelular(),
        	entity.getDatHorCadastro(),
        	entity.getDatHorAlteracao()
        );
    }
    
	
}
