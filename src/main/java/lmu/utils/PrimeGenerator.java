/*
 * Finds primes by trial division and hands out ascending runs of them, caching one run per
 * requested count.
 */
package lmu.utils;

import java.util.HashMap;

/**
 * generate (large) prime numbers.
 */
public class PrimeGenerator {

	
	static HashMap<Integer,int[]> size2primes = new HashMap<>(); 
	
	public static int[] generatePrimes(int n, int lowerbound) {
		int primes [] = new int[n];
		
		int set = lowerbound;
		
		for (int i=0; i < n; i++) {
			// Each search starts just past the previous prime, giving n consecutive primes above
			// lowerbound. For example, (3,100) gives 101, 103, 107.
			primes[i] = generateAbove(set + 1);
			set = primes[i];
		}
		
		return primes;
	}

	
	public static int [] getPrimes(int n) {
		
		int primes [] = size2primes.get(n);
		if (primes != null) return primes;
		
		// Cached runs always start above 1000, and the same array is returned to every caller with
		// that n.
		size2primes.put(n, primes = generatePrimes(n, 1000));
		
		return primes;
		
	}
	

	private static boolean isPrime(int n) {
		
		if (n <= 1) return false;
		
		if (n == 2 || n == 3) return true;
		
	    if((n % 2) == 0) return false;
	 
	    if(n % 3 ==0) return false;
	 
	    // With 2 and 3 ruled out, only divisors of the form 6k±1 up to the square root of n are
	    // tried.
	    for(int i = 6; (i-1)*(i-1) <= n; i += 6) {
	        if((n % (i-1)) == 0) return false;
	        if((n % (i+1)) == 0) return false; 
	    }
	    
		return true;
	}

	public static int generateAbove(int i) {
		
		for (int j=i;; j++) {
			if (isPrime(j)) return j;
		}
	}


	public static void main(String[] args) {
		System.out.println(ObjectGetter.toVector(generatePrimes(3, 100)));	
	}
	
	
}
