/*
 * Maps a fixed set of client hash strings to the simple names of client classes in this same
 * package, then forwards method calls to the chosen class by reflection. The constructor resolves
 * the hash and loads the class once, so a bad hash or a missing class fails at construction. The
 * public call method uses the stored class name. The private call builds the parameter types from
 * each argument's runtime type, finds a public method with exactly those types, and invokes it on
 * a fresh instance. Static helpers keep the chosen hash in a private SharedPreferences file under
 * one key.
 */
package com.dalnetia.janis.picking.clients;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.dalnetia.janis.picking.models.BaseOrder;
import com.dalnetia.janis.picking.models.Order;
import com.dalnetia.janis.picking.models.PrinterParams;
import com.dalnetia.janis.picking.models.Product;
import com.dalnetia.janis.picking.proto.ProductInfo;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Client never loads anything through itself as a ClassLoader. Every lookup goes through the
 * loader of Client's own class.
 */
public class Client extends ClassLoader{
    /**
     * The package Client itself lives in. It is the prefix for every class lookup, so client
     * classes must sit in this same package.
     */
    private String packageName;
    /**
     * The simple class name picked in the constructor. It does not change afterwards, and the
     * public call uses it for every dispatch.
     */
    private String client;

    // Client hash -> simple name of the client class in this package.
    private static final Map<String, String> clients;
    static {
        // The map is filled once when the class initializes and is only read after that. Keys are
        // matched as exact strings, so the same hash in a different letter case is not found.
        clients = new HashMap<String, String>();
            clients.put("b3bb0a5481a4fd1d39f4d04f890cbbdb", "Alberdi");
            clients.put("5cf15fc7e77e85f5d525727358c0ffc9", "Aldi");
            clients.put("a75170469a8f7617d9df94647f70e0ca", "Alvi");
            clients.put("a6ad48275bac726979f99e702d78ad0f", "Alviqa");
            clients.put("03f2db709b8c1c49dc46b62d0a55d6fc", "Ametller");
            clients.put("060b1056b91ebdd1c3b8f442e7a69565", "Ametllerqa");
            clients.put("5741ab6012c8b6eee39dd5b2b5f99d64", "Aruma");
            clients.put("34dc5782b16bd312f42a41419867d848", "Arumaqa");
            clients.put("86339f77a68038e75a10733d757cba31", "Auroracl");
            clients.put("c93011cece9c754525c256d164ab0b42", "Auroracldev");
            clients.put("843af8a6256e61773b18602cb98ef951", "Auroraclqa");
            clients.put("c4acbf7a37ff4960344b4e83c0241f30", "Auroraco");
            clients.put("2a8ce87b48654c700bbf78884d2b668b", "Auroracoqa");
            clients.put("1b8f1403946855b4a225ce26001bb6a5", "Automercado");
            clients.put("16041a8474b76389f15c10be506a02e4", "Automercadoqa");
            clients.put("beb10df249ad3a6fb4f9f3285722a1e5", "Bompreco");
            clients.put("ff38ef10731e64cf582be9831c1318d5", "Bomprecoqa");
            clients.put("4a23aea91f9dbd485442736364734050", "Bompreco2");
            clients.put("f93206d8f46c4cc48dd62500b2f00063", "Big");
            clients.put("bd891744416a4fb9c94c04139d6b5548", "BigQa");
            clients.put("f0ebb4fb4116d8d6781513d03fe8b3c6", "BioMedics");
            clients.put("2544024e1801ee7b650ad7d69bbfe882", "Boticario");
            clients.put("65e8b49ac01135ab99b524d61153fb0b", "Calimax");
            clients.put("eb58492592116690eafd661c7d36e73c", "Carbone");
            clients.put("047aaa69a505f9e46b884e227f5f9acd", "Carboneqa");
            clients.put("b82b47205725f02661d7dece9bf7c39f", "Carrefourbr");
            clients.put("8f3f000dc66fc60157d740e636fa6bb7", "Carrefourbrqa");
            clients.put("e8ddc0ec0a06d139cb2e8585553888dd", "Changomas");
            clients.put("c9b98a58c8f59b5c0708ca2b4721e7d9", "Changomasqa");
            clients.put("3d62923c4c2795e34d702eace3befce3", "Chedrauimx");
            clients.put("14fe6b9bf76309e888591aabe7bd7374", "Chedrauimxqa");
            clients.put("192ea4234888aefb08dce139e33bf721", "Colonia");
            clients.put("27739112f01ecb3e7acb52d30d592f72", "Coloniaqa");
            clients.put("8f2f60351fdcbfdc7de5eac7ae513f26", "Cordiez");
            clients.put("1c0ef710ebb4f1f1f2fef6a007d2dc68", "Cordiezqa");
            clients.put("89d3e2ffdf278dbcd8f9ae69e570320c", "ElDorado");
            clients.put("f995da4ea55636e7b164ff49b575c6e6", "ElNene");
            clients.put("8b3e7a9e08acc9caebf0c8b9e58a3e15", "Dalnetia");
            clients.put("2a566c12bf58ad08b70db644032ed648", "Fizzmodqa");
            clients.put("4500aa5bbbe6e334b1c739b522704e70", "FloraYFauna");
            clients.put("deaeeeba331056ccee7292a4b8c15b81", "Geant");
            clients.put("31e773ec506eb7a15f22b77230fc62fd", "Geantqa");
            clients.put("4a14d20a62f413a817f853ec321c5488", "Hebmx");
            clients.put("2b30b0ecdbcaa42097dd04fc1813cc77", "IcNorte");
            clients.put("401e4b034fff3caf3ab04111c5091375", "Jackie");
            clients.put("6eacc23f748129358a9b101c7ff818b6", "Jackieqa");
            clients.put("4e053476f20ab14af5b319e82dfd4c84", "Jackieqadev");
            clients.put("fcb7c217c638fe897711da11cec7a38f", "Janis");
            clients.put("917a74dea12db5e7b506c206a53dbb73", "Josimar");
            clients.put("0f89802719afd3fba6ab764a0b099ccf", "Jumboar");
            clients.put("c1aec600a8ec9afe3f8ae48c8a61b7a4", "Jumboarqa");
            clients.put("d329cd8d172283594a8c3e830e1768ca", "JumboColombiaIo");
            clients.put("7096074e6452ae636efa93d7519040fe", "Jumboqaio");
            clients.put("9bc3875216e95f9307b797502eaaf137", "LaTorre");
            clients.put("f70f5445c6c48542f7c55fbcb0a738e7", "LaTorreqa");
            clients.put("5eeb3d50453e8a9925e15f75a116bcfa", "LaVasconia");
            clients.put("d84a20a186da441a7e238ec028aac8fe", "Libertad");
            clients.put("34aeb11eca069690600c90f4b7027e93", "Libertadqa");
            clients.put("d6d78c3165f36a6585caf50953ace0d8", "Luquin");
            clients.put("9841db876780e2f7075b6f2494ef0d57", "MasOnline");
            clients.put("22b059f1e67c547440898f4f98a7820a", "MasOnlineqa");
            clients.put("2112ce3b4db8765b970a0f9a7c69e5f5", "Mazalosa");
            clients.put("bad2fc564ee294b969c6251b6d7441bb", "Meatme");
            clients.put("dfde13257a0c42d0e7ccefe5228868ac", "Maxxi");
            clients.put("6d81dac510158075a54b12391a32afdf", "Maxxiqa");
            clients.put("d68e408c78e52b897253ec5805efcec0", "Mercaldas");
            clients.put("013bc28caeaba98c4e3b80d4722ed858", "Mercaldasqa");
            clients.put("354a8d7857d2ed9408f39edf3433f3bf", "Metroco");
            clients.put("568da7e1909966afe280c9101a272289", "Metrocoqa");
            clients.put("282289512d392abfdb4be7d84b0fa760", "MetroPEWL");
            clients.put("074e8264da73aefa0e91448c16a49a18", "MetroPEWLqa");
            clients.put("1c74826e2601ca03054e30c2f545043a", "MinisoCl");
            clients.put("d6982b3b6b7edaebaf2afcf4046d6c39", "MinisoCo");
            clients.put("b9439ce39631a3e159abc833e5b44a11", "Minisomx");
            clients.put("64a1a62bb1dcb57427d2da9452dda2bd", "Minisomxqa");
            clients.put("506f864327530d43fbc807e8e86bf793", "MinisoPe");
            clients.put("cb400f38445196014cd2133e88038054", "ModoMarket");
            clients.put("eca95cd99d891bf1e8354372a5dce6e4", "Multifarmacias");
            clients.put("2cb395ce289bf00d40362486f94dbae2", "Nacional");
            clients.put("496482fca6425df9d9f4246506da8bf2", "Nacional2");
            clients.put("30b5d783cc38d8bb07665741a9f57889", "Oxxo");
            clients.put("15ef3348fdfd0aa966a8846f2889121c", "PalacioDeHierro");
            clients.put("6b5c8b4d3cb7dcb3908c98a617cfb395", "OfficeMax");
            clients.put("9d921ef4804eeef44220faa0b8789227", "OfficeMaxqa");
            clients.put("e9d1f225e1af049638a9c58701b76636", "Samsclub");
            clients.put("b995bba9d4bb194644f5432636085bcb", "Samsclubqa");
            clients.put("481f693417e9a74e783caea72063b606", "Sasha");
            clients.put("322f3681ffb4580ab4653d5013797068", "Siman");
            clients.put("f8c5ef16097df4621bb7ac826a4b2f48", "Simanqa");
            clients.put("6d9515d227de05519caf510d2c803dba", "SmartAndFinalUsa");
            clients.put("9f7b35e93e05d5ba65713c1fc9f1835d", "Spid35Ar");
            clients.put("739f114518b973fb230c4d68682a58b1", "Spid35Arqa");
            clients.put("4952dfdce9ea23b28a39aa388d7891fd", "Spid35Br");
            clients.put("68970e305345564ca593f7fa18493d43", "Spid35Brqa");
            clients.put("5c1b30b489ab25d17fe4bb3d04212c8f", "Spid35Co");
            clients.put("e83d7bb9f0c1a1faa7166dbac0ab65be", "Spid35Coqa");
            clients.put("60fbce50e6c13e59f2e1e06b9c4f9acf", "Spid35Pe");
            clients.put("4036b7f2fc01c05867e90d0d767c7a6d", "Spid35Peqa");
            clients.put("15baff19847f282cf625b1b6734649c9", "Superxtra");
            clients.put("047b0aab0ee7d0b173eb293601d50587", "Tambo");
            clients.put("13c1220033ed7e8c9ed69f19eb303eb6", "Tamboqa");
            clients.put("a52ff217386f0cf650247388e0c35b35", "Tata");
            clients.put("c4470c84ecff9c64ae0b0f881aefdc5d", "Tataqa");
            clients.put("04171435296c0b274e5e2ec7ecd6a8a0", "TiaEcuador");
            clients.put("e80ef898e106ef9b25f0ea5b4051deb7", "TodoDia");
            clients.put("d8e5bc1d164592c9d369c5d341317172", "TodoDia2");
            clients.put("7f1b891fb38ef669bdee692fe7d23134", "Walmart");
            clients.put("4706457036c6ab83d57bcb09a5ae837f", "Walmartarqa");
            clients.put("904d860c05f4748ce34b69d2e570154a", "WalmartCAMqa");
            clients.put("db16ae396fd660e0df3fa4c8ccf98c03", "WalmartCr");
            clients.put("e39db73420604bd7e8746b35000324ef", "WalmartGt");
            clients.put("d420ac49d658f42670f817dafe8b04d9", "WalmartHn");
            clients.put("c6a16cbde12c0b29e8feac89f6578a60", "WalmartNi");
            clients.put("b0f8742fb6ccc07022568a7ed6b0bdc4", "WalmartSv");
            clients.put("8f5894d4f97c2c34e6ad3fc0d70c0856", "Woker");
            clients.put("1884e88e702a85260e1a148cce80b892", "Wong");
            clients.put("f73bd13ca3db738b4aaf984faf9c4b3a", "Wongqa");
            clients.put("6f5a4fd4ea094828165dccb20a59e2a7", "WongPEWL");
            clients.put("d9b1732f916e5b644c35f6c89b0cb54c", "WongPEWLqa");
    }

    /**
     * The three static helpers share this file name and key. Renaming either one makes a
     * previously saved hash unreadable.
     */
    public static final String PREFERENCE_FILE_KEY = "CLIENT_SAVE";
    public static final String CLIENT_HASH_KEY = "HASH";


    /**
     * An unknown hash throws, and so does null, because the map holds no null key, and so does a
     * hash whose class this package does not hold. A constructed Client therefore always has a
     * class to call.
     */
    public Client(String client_id) throws Exception {
        // Resolved from Client's own class. The mapped names then become full names such as
        // com.dalnetia.janis.picking.clients.Colonia.
        packageName = this.getClass().getPackage().getName();

        // The check has to come before get. Without it an unknown id would give null, and the
        // lookup would try to load a class named "...clients.null".
        if (clients.containsKey(client_id)) {
            client = clients.get(client_id);
            // The loaded class is thrown away; this only proves it exists. The private call loads
            // it again by name each time.
            this.getClass().getClassLoader().loadClass(packageName + "." + client);
        } else {
            throw new Exception("Client doesn't exists");
        }
    }

    /**
     * Returns the simple name, for example "Colonia", not the fully qualified one.
     */
    public String getClientClassName() {
        return client;
    }

    // Instantiates the named client class and invokes the method via reflection.
    private Object call (String client, String method, Object ... arguments) {
        try {
            // The class is loaded again on every call instead of being cached from the
            // constructor.
            Class<?> clientClass = this.getClass().getClassLoader().loadClass(packageName + "." + client);
            // This needs a public no-argument constructor; Colonia's, for example, chains to its
            // protected one. A new object is made on every call, so no instance state carries from
            // one call to the next.
            Object object = clientClass.newInstance();

            // The two arrays run in parallel: index i holds argument i and the class used to look
            // it up.
            Class<?>[] paramTypes = new Class[arguments.length];
            Object[] args = new Object[arguments.length];

            for (int i = 0; i < arguments.length; i++) {
                // The first matching check wins, so an argument that is an instance of several
                // listed types gets the earliest one's class. Integer maps to Integer.class, so
                // getMethod will not find a target declared with a primitive int. Any ArrayList
                // subclass maps to ArrayList.class, so the target must declare exactly ArrayList.
                if (arguments[i] instanceof Integer) {
                    paramTypes[i] = Integer.class;
                } else if (arguments[i] instanceof String) {
                    paramTypes[i] = String.class;
                } else if (arguments[i] instanceof Boolean) {
                    paramTypes[i] = Boolean.class;
                } else if (arguments[i] instanceof Context) {
                    paramTypes[i] = Context.class;
                } else if (arguments[i] instanceof Product) {
                    paramTypes[i] = Product.class;
                } else if (arguments[i] instanceof ArrayList) {
                    paramTypes[i] = ArrayList.class;
                } else if (arguments[i] instanceof ProductInfo) {
                    paramTypes[i] = ProductInfo.class;
                } else if (arguments[i] instanceof BaseOrder) {
                    paramTypes[i] = BaseOrder.class;
                } else if (arguments[i] instanceof Order) {
                    paramTypes[i] = Order.class;
                } else if (arguments[i] instanceof PrinterParams) {
                    paramTypes[i] = PrinterParams.class;
                }
                args[i] = arguments[i];
            }

            // getMethod finds public methods, including inherited ones, but only when the
            // parameter types match exactly. For example, call("isBasket", "X") yields
            // {String.class} and finds isBasket(String).
            Method m = clientClass.getMethod(method, paramTypes);
            // invoke boxes primitive results, and a void method returns null. That null cannot be
            // told apart from the null returned on failure.
            return m.invoke(object, args);
        } catch (SecurityException e) {
            Log.d("Janis", "Exception SecurityException [" + method + "]: " + e.getMessage());
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            Log.d("Janis", "Exception IllegalArgumentException [" + method + "]: " + e.getMessage());
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            Log.d("Janis", "Exception ClassNotFoundException [" + method + "]: " + e.getMessage());
            e.printStackTrace();
        } catch (InstantiationException e) {
            Log.d("Janis", "Exception InstantiationException [" + method + "]: " + e.getMessage());
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            Log.d("Janis", "Exception IllegalAccessException [" + method + "]: " + e.getMessage());
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            Log.d("Janis", "Exception NoSuchMethodException [" + method + "]: " + e.getMessage());
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            Log.d("Janis", "Exception InvocationTargetException [" + method + "]: " + e.getMessage());
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The varargs array is handed on as the array itself, not wrapped in another one, so the
     * private call sees the caller's arguments one by one.
     */
    public Object call(String method_name, Object ... args) {
        return call(client, method_name, args);
    }

    /**
     * Static, so it works without building a Client. A null hash gives false, because the map
     * holds no null key.
     */
    public static boolean clientExists(String hash) {
        return clients.containsKey(hash);
    }

    /**
     * Returns null when nothing has been saved or after clearClient. The stored value is returned
     * as is, without checking it against the map.
     */
    public static String getSavedClient(Context context){
        SharedPreferences settings = context.getSharedPreferences(PREFERENCE_FILE_KEY, Context.MODE_PRIVATE);
        return settings.getString(CLIENT_HASH_KEY, null);
    }

    public static boolean saveClient(Context context, String hash){

        // An unknown hash is rejected before the preferences are touched, so any hash saved
        // earlier stays in place.
        if(!Client.clientExists(hash))
            return false;
        SharedPreferences settings = context.getSharedPreferences(PREFERENCE_FILE_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(CLIENT_HASH_KEY, hash);
        // commit writes synchronously, so the hash is on disk before true is returned.
        editor.commit();
        return true;
    }

    public static void clearClient(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREFERENCE_FILE_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // clear removes every key in this preferences file, not just the hash key.
        editor.clear();
        editor.commit();
    }

}
