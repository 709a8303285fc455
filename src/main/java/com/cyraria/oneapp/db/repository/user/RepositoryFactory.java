/*
 * Keeps one shared factory that hands out repository objects and lets callers swap in replacement
 * implementations keyed by their repository class. registerRepository fills a class-to-instance
 * map and getRepository reads it back. getBeneficiaryRepository builds its repository on the first
 * call, taking a registered implementation if there is one, and then caches it. A registration
 * made after that first call therefore has no effect on the cached object, so replacements must be
 * registered first.
 */
package com.cyraria.oneapp.db.repository.user;

import com.cyraria.oneapp.db.IRepository;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RepositoryFactory {

	private static final Logger logger = LoggerFactory.getLogger(RepositoryFactory.class);
	
	private BeneficiaryRepository beneficiaryRepository = null;
	private MemberRepository2 memberRepository2 = null;
	
	private Map<Class<? extends IRepository>, IRepository> repositoryHive = new HashMap<Class<? extends IRepository>, IRepository>();
	
	private static RepositoryFactory instance = null;

	/**
	 * Creates the instance on the first call and returns that same object on every later call.
	 */
	public static RepositoryFactory getInstance() {
		if (instance == null) {
			instance = new RepositoryFactory();
		}
		
		return instance;
	}
	
	
	/**
	 * Utilized for telling the factory to use an alternate implementation of repository
	 * @param repositoryType - The 'interface' class 
	 * @param repository - The implementation of the interface
	 */
	public <T extends IRepository> void registerRepository(Class<T> repositoryType, T repository) {
		// Rejects a null type or a null implementation before the map is touched, so the map never
		// holds a null key or value from this method.
		if (repository == null || repositoryType == null) 
			throw new IllegalStateException("Both repositoryType and implementation parameters are required");
		
		// put returns the implementation it displaced, or null for a new type, and that result
		// selects which log message is written.
		IRepository oldRepo = repositoryHive.put(repositoryType, repository);
		if (oldRepo == null) {
			logger.info("Repository: [" + repositoryType.getSimpleName() + "] Registering implementation " + repository.getClass().getSimpleName());
		} else {
			logger.info("Repository: [" + repositoryType.getSimpleName() + "] Replacing implementation " + oldRepo.getClass().getSimpleName() + " with " + repository.getClass().getSimpleName());
		}
	}
	
	public <T extends IRepository> T getRepository(Class<T> repositoryType) {
		// Returns null when nothing is registered for the type; the cast holds because
		// registerRepository's signature ties each key class to its value's type.
		return (T) repositoryHive.get(repositoryType);
	}
		
	public BeneficiaryRepository getBeneficiaryRepository() {
		// Built once and reused afterwards; createBeneficiaryRepository runs only while the field
		// is still null.
		if (beneficiaryRepository == null) 
			beneficiaryRepository = createBeneficiaryRepository();
		
		return beneficiaryRepository;
	}
	
	
	public MemberRepository2 getMemberRepository2() {	
		if (memberRepository2 == null) 
			memberRepository2 = createMemberRepository2();
	
		return memberRepository2;
	}

	/**
	 * Protected so a subclass can supply its own instance.
	 */
	protected BeneficiaryRepository createBeneficiaryRepository(){
		// Prefer a registered implementation, otherwise the default one
		BeneficiaryRepository repoImp = getRepository(BeneficiaryRepository.class);
		if (repoImp == null) {
			repoImp = new BeneficiaryRepository();
		}
		
		return repoImp;
	}
	
	
	protected MemberRepository2 createMemberRepository2() {
		return new MemberRepository2();
	}
}
