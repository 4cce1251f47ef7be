/*
 * Keeps a bank → city → branch catalogue in memory and mirrors it to storage as one Base64 string
 * of Java-serialized bytes under a single key with a one-day expiry. The constructor loads that
 * cache once. Each bulk add and updateIfscCode then rewrites the whole map to storage, while the
 * single-item adds change only memory. Single adds create any missing parent level, so a branch
 * can be added before its bank or city. Lookups read the map directly. The people result and
 * transaction history handed to the callbacks are kept in memory only.
 */
package in.co.dradatro.app.services;

import android.content.Context;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import in.co.dradatro.app.models.Bank;
import in.co.dradatro.app.models.BankBranch;
import in.co.dradatro.app.models.BankCity;
import in.co.dradatro.app.models.BankingPeopleData;
import in.co.dradatro.app.models.BankingTransaction;
import in.co.dradatro.app.util.Base64Coder;
import in.co.dradatro.app.util.LogUtil;
import in.co.dradatro.app.util.NullChecker;
import in.co.dradatro.app.util.StorageManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Service to store and retrieve banking information.
 */
@Singleton
public class BankingDataService {

    private static final String LS = BankingDataService.class.getSimpleName();

    private static final long EXPIRES_IN_MS = 86400000; // 1 day
    private static final String BANK_DATA_KEY = "bank_data_key";
    private final Context context;

    /**
     * Never null once the constructor returns: loadDataFromCache falls back to an empty HashMap.
     */
    private Map<Bank, Map<BankCity, List<BankBranch>>> data;
    public long                             lastRefreshedDate;
    public BankingPeopleData                lastResult;
    public List<BankingTransaction>         bankingTransactionHistory;
    public long                             lastTransactionHistoryRefreshedDate;

    @Inject
    public BankingDataService(Provider<Context> contextProvider) {
        context = contextProvider.get();
        // Runs before any other method can touch data, so every later method may dereference the
        // map.
        loadDataFromCache();
    }

    private void loadDataFromCache() {
        long start = new Date().getTime();
        // Only the constructor calls this, so data is still null here and the cache is always
        // read.
        if(NullChecker.isNull(data)) {
            try {
                String content = StorageManager.getEx(context, BANK_DATA_KEY);
                // An absent or empty entry skips decoding and ends with an empty map below.
                if (NullChecker.isNotEmpty(content)) {
                    byte[] bytes = Base64Coder.decode(content);
                    ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
                    ObjectInputStream ois = new ObjectInputStream(bais);
                    // Unchecked cast: the stored bytes must hold the map type that saveDataToCache
                    // writes.
                    data = (Map<Bank, Map<BankCity, List<BankBranch>>>) ois.readObject();
                } else {
                    LogUtil.d(LS, "Banking data was not found in cache");
                }
            } catch (IOException ignored) {
                LogUtil.w(LS, "Failed to load banking data from cache", ignored);
            } catch (ClassNotFoundException ignored) {
                LogUtil.w(LS, "Failed to load banking data from cache", ignored);
            }
        }

        if(NullChecker.isNull(data)) {
            data = new HashMap<>();
        }
        long end = (new Date().getTime() - start);
        LogUtil.d(LS, "Finished loading banking data in " + end + "ms");
    }

    private void saveDataToCache() {
        long start = new Date().getTime();
        // Stays -1 when serialization throws, so the log line shows -1 for a failed save.
        long encodedContentLength = -1;
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(baos);
            oos.writeObject(data);
            // Closing flushes the object stream so toByteArray holds the complete serialized map.
            oos.close();
            String content = new String(Base64Coder.encode(baos.toByteArray()));
            encodedContentLength = content.length();
            // The whole catalogue is written on every save, so the cost grows with the number of
            // branches.
            StorageManager.putEx(context, BANK_DATA_KEY, content, EXPIRES_IN_MS);
        } catch (IOException ignored) {
            LogUtil.w(LS, "Failed to save banking data into cache", ignored);
        }
        long end = (new Date().getTime() - start);
        LogUtil.d(LS, "Finished saving banking data of length " + encodedContentLength + " in " + end + "ms");
    }

    public void addBanks(List<Bank> banks) {
        for(Bank b : banks) {
            addBank(b);
        }
        // Saves once after the loop rather than once per bank.
        saveDataToCache();
    }

    public void addBank(Bank bank) {
        // A bank already present keeps its existing cities and branches.
        if(!data.containsKey(bank)) {
            data.put(bank, new HashMap<BankCity, List<BankBranch>>());
        }
    }

    public void addCities(Bank bank, List<BankCity> bankCities) {
        for(BankCity bc : bankCities) {
            addCity(bank, bc);
        }
        saveDataToCache();
    }

    public void addCity(Bank bank, BankCity city) {
        addBank(bank);
        // addBank above guarantees data.get(bank) is non-null here.
        if(!data.get(bank).containsKey(city)) {
            data.get(bank).put(city, new ArrayList<BankBranch>());
        }
    }

    public void addBranches(Bank bank, BankCity bankCity, List<BankBranch> bankBranches) {
        for(BankBranch bb: bankBranches) {
            addBranch(bank, bankCity, bb);
        }
        saveDataToCache();
    }

    public void addBranch(Bank bank, BankCity city, BankBranch branch) {
        addCity(bank, city);
        // A linear scan of the list with contains skips a branch that is already present.
        if(!data.get(bank).get(city).contains(branch)) {
            data.get(bank).get(city).add(branch);
        }
    }

    public void updateIfscCode(BankBranch branch, String ifscCode) {
        // Changes the object in place. The save keeps the new code only if branch is the same
        // instance held in the map, such as one returned by getBankBranchByName.
        branch.ifscCode = ifscCode;
        saveDataToCache();
    }

    public List<String> listAllBankNames() {
        List<String> bankNames = new ArrayList<String>();
        for(Bank b : data.keySet()) {
            bankNames.add(b.name);
        }
        return bankNames;
    }

    /**
     * Returns the first bank, in key-set order, whose name equals the argument, or null when none
     * matches.
     */
    public Bank getBankByName(String name){
        for(Bank bank : data.keySet()){
            if(bank.name.equals(name)){
                return bank;
            }
        }
        return null;
    }

    public Set<BankCity> listCitiesForBank(Bank b) {
        Map<BankCity, List<BankBranch>> bankInfo = data.get(b);
        // Throws NullPointerException for a bank not in the map, and returns the map's live key
        // view rather than a copy.
        return bankInfo.keySet();
    }

    public List<BankBranch> listBranchesForCity(Bank b, BankCity bankCity) {
        Map<BankCity, List<BankBranch>> bankInfo = data.get(b);
        // Returns null for an unknown city and throws for an unknown bank. The returned list is
        // the stored one, so changes to it alter the catalogue.
        return bankInfo.get(bankCity);
    }

    public boolean isEmpty() {
        return data.isEmpty();
    }

    public BankCity getBankCityByName(Bank bank, String cityName) {
        // Throws NullPointerException when the bank has no entry.
        for(BankCity bc : data.get(bank).keySet()){
            if(bc.name.equals(cityName)){
                return bc;
            }
        }
        return null;
    }

    public BankBranch getBankBranchByName(Bank bank, BankCity bankCity, String branchName) {
        // Throws NullPointerException when either the bank or the city is not in the map.
        for(BankBranch bb : data.get(bank).get(bankCity)){
            if(bb.name.equals(branchName)) {
                return bb;
            }
        }
        return null;
    }

    /**
     * The parameter shadows the data field, hence this.lastResult.
     */
    public void onPeopleList(BankingPeopleData data){
        this.lastResult = data;
    }

    public void onBankingTransactionHistory(List<BankingTransaction> data) {
        this.bankingTransactionHistory = data;
    }
}
